/*
 * A compound control that shows one string at a time from a caller-supplied list in a
 * TextSwitcher, with next and previous buttons stepping through it. Both step methods share
 * selectedIndex, set slide animations that match the direction, and notify the listener only when
 * they change the shown value. At either end of the list a step does nothing unless the wrapAround
 * attribute is set, in which case it jumps to the other end. Stepping has no effect until
 * setValues supplies a list. The attributes are read before initViews because the TextView factory
 * uses textSize and textColor.
 */
package com.rallabex.puzzleapps.controls

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout
import android.widget.TextSwitcher
import android.widget.TextView
import com.rallabex.animalgamesforkidspuzzles.R
import listener.ValueChangedListener

class ValueSelector : RelativeLayout {
    private var textColor = Color.BLACK
    private var textSize = 16f
    private lateinit var rootView: View
    private lateinit var valueSwitcher: TextSwitcher
    private var selectedIndex = 0
    private lateinit var nextButton: View
    private lateinit var previousButton: View
    private var valueChangedListener: ValueChangedListener? = null
    private lateinit var context: Context
    private var values: ArrayList<String>? = null
    private var wrapAround = false

    /**
     * This is the only constructor, and it takes an AttributeSet, so the control is built from
     * layout XML.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        // Load attributes
        val styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.ValueSelector, 0, 0)
        try {
            // The defaults are a text size of 14px, black text and no wrap-around.
            textSize = styledAttributes.getDimensionPixelSize(R.styleable.ValueSelector_valueTextSize, 14)
                .toFloat()
            textColor = styledAttributes.getColor(
                R.styleable.ValueSelector_valueTextColor,
                Color.BLACK
            )
            wrapAround = styledAttributes.getBoolean(R.styleable.ValueSelector_wrapAround, false)
        } finally {
            // Recycling in finally releases the TypedArray even if a lookup throws.
            styledAttributes.recycle()
        }
        initViews(context)
    }

    private fun initViews(context: Context) {
        //wiring controls
        this.context = context
        // inflate with this as root attaches the layout to the control and returns the control, so
        // rootView is this view itself.
        rootView = inflate(context, R.layout.value_selector, this)
        valueSwitcher = rootView.findViewById(R.id.textSwitcher)
        valueSwitcher.foregroundGravity = Gravity.CENTER
        // The factory builds each TextView the switcher alternates between; textSize is applied in
        // pixels, matching the dimension read from the attributes.
        valueSwitcher.setFactory {
            val tv = TextView(context)
            tv.gravity = Gravity.CENTER
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            tv.isAllCaps = true
            tv.setTextColor(textColor)
            tv.typeface = Typeface.DEFAULT_BOLD
            tv
        }
        nextButton = rootView.findViewById(R.id.valueNextButton)
        previousButton = rootView.findViewById(R.id.valuePreviousButton)
        selectedIndex = 0

        //attaching on-click listeners
        nextButton.setOnClickListener { showNextValue() }
        previousButton.setOnClickListener { showPreviousValue() }
    }

    private fun showNextValue() {
        // Load animation
        val enter = AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left)
        val exit = AnimationUtils.loadAnimation(context, android.R.anim.slide_out_right)

        // Set animations
        valueSwitcher.outAnimation = exit
        valueSwitcher.inAnimation = enter

        // Update value
        if (values != null && selectedIndex < values!!.size - 1) {
            selectedIndex++
            valueSwitcher.setText(values!![selectedIndex])
            if (valueChangedListener != null) {
                valueChangedListener!!.onValueChanged()
            }
        } else {
            if (values != null && wrapAround) {
                selectedIndex = 0
                valueSwitcher.setText(values!![selectedIndex])
                if (valueChangedListener != null) {
                    valueChangedListener!!.onValueChanged()
                }
            }
        }
    }

    private fun showPreviousValue() {
        // Load animation
        val exit: Animation = AnimationUtils.loadAnimation(context, R.anim.slide_out_to_left)
        val enter: Animation = AnimationUtils.loadAnimation(context, R.anim.slide_in_right)

        // Set animations
        valueSwitcher.outAnimation = exit
        valueSwitcher.inAnimation = enter

        //update the value
        if (values != null && selectedIndex > 0) {
            selectedIndex--
            valueSwitcher.setText(values!![selectedIndex])
            if (valueChangedListener != null) {
                valueChangedListener!!.onValueChanged()
            }
        } else {
            if (values != null && wrapAround) {
                selectedIndex = values!!.size - 1
                valueSwitcher.setText(values!![selectedIndex])
                if (valueChangedListener != null) {
                    valueChangedListener!!.onValueChanged()
                }
            }
        }
    }

    /**
     * Only one listener is kept; a new call replaces the previous one.
     */
    fun setValueChangedListener(valueChangedListener: ValueChangedListener) {
        this.valueChangedListener = valueChangedListener
    }

    //setters and getters for the user to control this
    fun setSelectedIndex(selectedIndex: Int) {
        // There is no bounds check, so values must already be set and the index must lie within
        // it. setCurrentText changes the text without animation and without calling the listener.
        this.selectedIndex = selectedIndex
        valueSwitcher.setCurrentText(values!![selectedIndex])
    }

    /**
     * A null list is ignored and the old list kept. An empty list throws on value[0].
     * selectedIndex goes back to 0, the value shown.
     */
    fun setValues(value: ArrayList<String>?) {
        if (value != null) {
            values = value
            selectedIndex = 0
            // The listener is not called here.
            valueSwitcher.setCurrentText(value[0])
        }
    }

    /**
     * Returns the list instance held by the control, not a copy.
     */
    val valuesList: ArrayList<String>?
        get() = values

    fun getSelectedIndex(): Int = selectedIndex
    /**
     * Read from the TextView currently shown, not looked up in values.
     */
    val selectedValue: String
        get() = (valueSwitcher.currentView as TextView).text as String
}
