/*
 * Robolectric tests of ValueSelector stepping through three values with its next and previous
 * buttons. selector() builds the control in a themed activity, sets wrapAround from an attribute
 * set, and counts calls to the listener in changes. The test without wrapping checks that the ends
 * hold and that a new list resets the selection. The test with wrapping checks stepping past
 * either end.
 */
package com.rallabex.puzzleapps.controls

import androidx.appcompat.app.AppCompatActivity
import com.rallabex.animalgamesforkidspuzzles.R
import listener.ValueChangedListener
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ValueSelectorTest {

    /**
     * JUnit makes a new test instance for each test, so the count starts at 0 in each one.
     */
    private var changes = 0

    private fun selector(wrap: Boolean): ValueSelector {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        activity.setTheme(R.style.AppTheme)
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.wrapAround, wrap.toString()).build()
        return ValueSelector(activity, attrs).apply {
            setValues(arrayListOf("Animals", "Farm", "Sea"))
            setValueChangedListener(object : ValueChangedListener {
                override fun onValueChanged() { changes++ }
            })
        }
    }

    private fun ValueSelector.next() = findViewById<android.view.View>(R.id.valueNextButton).performClick()
    private fun ValueSelector.previous() = findViewById<android.view.View>(R.id.valuePreviousButton).performClick()

    @Test
    fun nextAndPreviousStepThroughTheValuesAndStopAtTheEnds() {
        val selector = selector(wrap = false)
        selector.next()
        selector.next()
        assertEquals(2, selector.getSelectedIndex())
        selector.next()
        assertEquals(2, selector.getSelectedIndex())
        selector.previous()
        assertEquals(1, selector.getSelectedIndex())
        // Four clicks give three changes, because the next at the last value neither moves nor
        // notifies.
        assertEquals(3, changes)
        // a new, shorter list starts again at its first value
        selector.setValues(arrayListOf("Animals"))
        assertEquals(0, selector.getSelectedIndex())
        selector.previous()
        assertEquals("Animals", selector.selectedValue)
    }

    @Test
    fun wrapAroundGoesFromTheLastToTheFirstAndBack() {
        val selector = selector(wrap = true)
        // With wrapping, previous from index 0 goes to 2 and next from 2 goes back to 0, giving
        // two changes.
        selector.previous()
        assertEquals(2, selector.getSelectedIndex())
        selector.next()
        assertEquals(0, selector.getSelectedIndex())
        assertEquals(2, changes)
    }
}

