/*
 * Shows a snapping, scaling list of picture puzzles for one category and opens the game screen for
 * the chosen one, with locked puzzles unlocked by watching a rewarded video ad. The companion's
 * loadPuzzles refills the shared BaseApplication.puzzleList from string and image arrays plus
 * saved results and unlock flags. setupPuzzleList runs it on every resume and on each category
 * change, then binds a fresh adapter to that list. A click stores selectedPuzzle, which the ad
 * callbacks, onUserEarnedReward and startGame read later. Whether the info fragment is shown, and
 * its container id, survive activity recreation through the saved instance bundle.
 */
package com.rallabex.puzzleapps

import databinding.ActivityMainBinding
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.leochuan.ScaleLayoutManager
import com.rallabex.animalgamesforkidspuzzles.R
import puzzle.AppUtils
import puzzle.InfoFragment
import puzzle.PreferenceStore
import puzzle.Puzzle
import puzzle.PuzzleCategory
import puzzle.PuzzleType
import puzzle.SettingsFragment
import app.pieces.PuzzleAdapter
import listener.ValueChangedListener

class MainActivity : AppCompatActivity(), OnUserEarnedRewardListener {

    private val context: Context = this
    private val snapHelper = LinearSnapHelper()
    /**
     * Ordinal of the shown category: restored from preferences in onCreate, updated by the
     * spinner, and passed to setupPuzzleList on each resume.
     */
    private var category = PuzzleCategory.CATEGORY1.ordinal

    /**
     * Holds one loaded ad at a time; it is set to null once the ad shows or fails, so a single ad
     * is not shown twice, and a new one is requested after dismissal.
     */
    private var rewardedAd: RewardedAd? = null
    /**
     * Index into BaseApplication.puzzleList of the last clicked item; it must be set before an ad
     * is shown because the reward and dismissal callbacks use it to decide which puzzle to unlock
     * or start.
     */
    private var selectedPuzzle = 0
    private var infoShown = false
    /**
     * Remembered so hideInfoFragment can find the fragment by container, also after recreation
     * restores it from the bundle.
     */
    private var infoContainerId = 0
    private var puzzleAdapter: PuzzleAdapter? = null
    private lateinit var layoutManager: ScaleLayoutManager

    private lateinit var binding: ActivityMainBinding



    /**
     * Attached to every ad in onAdLoaded; it runs the steps that follow showing the ad.
     */
    private val rewardCallback = object : FullScreenContentCallback() {

        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            Log.d("appdebug", "Reward Ad failed to show.")
            rewardedAd = null
            Toast.makeText(this@MainActivity, R.string.error_msg, Toast.LENGTH_LONG).show()
        }

        override fun onAdShowedFullScreenContent() {
            Log.d("appdebug", "Ad showed fullscreen content.")
            rewardedAd = null
        }

        // A new ad is preloaded silently, then the lock flag decides the outcome: if
        // onUserEarnedReward has cleared isLocked for selectedPuzzle the game starts, otherwise
        // the user is told to finish the video.
        override fun onAdDismissedFullScreenContent() {
            Log.d("appdebug", "Reward Ad was dismissed.")
            loadRewardedAd(false)
            if (BaseApplication.puzzleList[selectedPuzzle].isLocked) {
                Toast.makeText(this@MainActivity, R.string.complete_video_ad, Toast.LENGTH_LONG).show()
            } else {
                startGame()
            }
        }
    }


    @Suppress("DEPRECATION")
    private fun loadRewardedAd(showLoading: Boolean) {
        if (showLoading) binding.rewardProgress.visibility = View.VISIBLE
        val extras = Bundle()
        // The "npa" extra asks the AdMob adapter for non-personalised ads.
        extras.putString("npa", "1")
        val adRequest = AdRequest.Builder()
            .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
            .build()

        // Loading is asynchronous, so rewardedAd can still be null right after this call returns.
        RewardedAd.load(this, getString(R.string.rewarded_ad_id), adRequest, object : RewardedAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                Log.d("appdebug", adError.message)
                if (showLoading) binding.rewardProgress.visibility = View.GONE
                rewardedAd = null
                if (showLoading) Toast.makeText(this@MainActivity, R.string.error_msg, Toast.LENGTH_LONG).show()
            }

            override fun onAdLoaded(ad: RewardedAd) {

                Log.d("appdebug", "Rewarded Ad was loaded.")
                rewardedAd = ad
                rewardedAd?.setFullScreenContentCallback(rewardCallback)
                if (showLoading) {
                    binding.rewardProgress.visibility = View.GONE
                    rewardedAd?.show(this@MainActivity, this@MainActivity)
                }
            }
        })

    }

    private fun onInfoButtonClick(view: View) {
        if (!infoShown) {
            showInfoFragment(R.id.infoFragmentContainer)
        } else {
            hideInfoFragment()
        }
    }


    /**
     * index is a category ordinal; first throws NoSuchElementException if no category has it. The
     * list and adapter are rebuilt on each call, so lock state and results are always read fresh
     * from preferences.
     */
    private fun setupPuzzleList(index: Int) {
        val puzzleCategory = PuzzleCategory.values().first { it.ordinal == index }
        loadPuzzles(this, puzzleCategory)
        puzzleAdapter = PuzzleAdapter(this, BaseApplication.puzzleList)
        puzzleAdapter?.setListener(object : PuzzleAdapter.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                selectedPuzzle = position
                // Unlocked puzzles start at once; locked ones go through the reward dialog and
                // then the ad.
                if (!BaseApplication.puzzleList[position].isLocked) {
                    startGame()
                } else {
                    // shows the rewarded ad, loading it first when it is not ready yet
                    AppUtils.showRewardDialog(this@MainActivity) {
                        val ad = rewardedAd
                        if (ad != null) {
                            ad.show(this@MainActivity, this@MainActivity)
                        } else {
                            loadRewardedAd(true)
                        }
                    }
                }
            }
        })
        binding.puzzleRecycler.adapter = puzzleAdapter
        puzzleAdapter?.notifyDataSetChanged()
    }


    /**
     * Saves the spinner's category index and the puzzle index in the settings file before
     * launching. The !! assumes setupPuzzleList has already set the adapter, which onResume does.
     */
    private fun startGame() {
        PreferenceStore.putPreference(this, PreferenceStore.settingsFileName,
            PreferenceStore.categoryIndexStartedKey, binding.categorySpinner.getSelectedIndex())
        PreferenceStore.putPreference(this, PreferenceStore.settingsFileName,
            PreferenceStore.indexStartedKey, selectedPuzzle)

        startActivity(
            Intent(
                applicationContext,
                GamePlayActivity::class.java
            ).putExtra(Puzzle.extraKey, puzzleAdapter!!.getItem(selectedPuzzle))
        )
    }

    /**
     * Writes the same unlockedKey_<index> flag that loadPuzzles reads, e.g. index 7 gives key
     * unlockedKey + "_7", and also clears the in-memory flag so the list redraws without
     * reloading.
     */
    private fun markRewardClaimed(index: Int) {
        PreferenceStore.putPreference(this, PreferenceStore.resultsFileName,
            PreferenceStore.unlockedKey + "_" + index, true)
        BaseApplication.puzzleList[index].isLocked = false
        puzzleAdapter?.notifyDataSetChanged()
    }

    override fun onUserEarnedReward(item: RewardItem) {
        markRewardClaimed(selectedPuzzle)
    }


    /**
     * Clears infoShown even when no InfoFragment is found in the stored container.
     */
    fun hideInfoFragment() {
        val manager = supportFragmentManager
        val fragment = (manager.findFragmentById(infoContainerId) as? InfoFragment)
        fragment?.let {
            val transaction = manager.beginTransaction()
            transaction.setCustomAnimations(R.anim.slide_down, R.anim.slide_up)
            transaction.remove(it).commit()
        }
        infoShown = false
    }


    /**
     * Back closes the info panel first; only when it is hidden does back reset the application's
     * ads and finish.
     */
    override fun onBackPressed() {
        if (infoShown) {
            hideInfoFragment()
        } else {
            super.onBackPressed()
            (application as? BaseApplication)?.resetAds()
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        AppUtils.loadBannerAd(binding.bannerAdView, this)
        loadRewardedAd(false)



        // Items away from the centre shrink down to 75% size. An orientation string equal to
        // "landscape" selects horizontal scrolling, any other value vertical.
        layoutManager = ScaleLayoutManager(
            ScaleLayoutManager.Builder(this, 0)
                .setMinScale(0.75f)
                .setOrientation(if (resources.getString(R.string.orientation) == "landscape") {
                    RecyclerView.HORIZONTAL
                } else {
                    RecyclerView.VERTICAL
                })
        )
        binding.puzzleRecycler.layoutManager = layoutManager
        // The snap helper ends each fling with one item centred.
        snapHelper.attachToRecyclerView(binding.puzzleRecycler)

        // Defaults to CATEGORY1; the cast assumes the value was stored as an Int, as startGame
        // does.
        category = PreferenceStore.getPreference(this, PreferenceStore.settingsFileName,
            PreferenceStore.categoryIndexStartedKey, PuzzleCategory.CATEGORY1.ordinal) as Int
        // The spinner appears only when there is more than one category; INVISIBLE hides it but
        // keeps its layout space.
        if (PuzzleCategory.values().size > 1) {
            binding.categorySpinner.visibility = View.VISIBLE
            val spinnerArray = resources.getStringArray(R.array.category_names).toList()
            binding.categorySpinner.setValues(ArrayList(spinnerArray))
            binding.categorySpinner.setSelectedIndex(category)
            binding.categorySpinner.setValueChangedListener(object : ValueChangedListener {
                override fun onValueChanged() {
                    category = binding.categorySpinner.getSelectedIndex()
                    setupPuzzleList(binding.categorySpinner.getSelectedIndex())
                }
            })
        } else {
            binding.categorySpinner.visibility = View.INVISIBLE
        }

        binding.infoButton.setOnClickListener { onInfoButtonClick(it) }

        // Only the flags are restored here; the fragment itself is brought back by the fragment
        // manager.
        savedInstanceState?.let {
            infoShown = it.getBoolean(KEY_FRAGMENT_STATE)
            infoContainerId = it.getInt(KEY_CONTAINER_ID)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(KEY_FRAGMENT_STATE, infoShown)
        outState.putInt(KEY_CONTAINER_ID, infoContainerId)
    }

    override fun onResume() {
        super.onResume()
        // Rebuilt on each resume, so unlocks and results saved while away show up on return.
        setupPuzzleList(category)
    }

    fun showInfoFragment(containerId: Int) {
        this.infoContainerId = containerId
        val fragment = InfoFragment.newInstance()
        val transaction = supportFragmentManager.beginTransaction()
        transaction.setCustomAnimations(R.anim.slide_down, R.anim.slide_up)
        transaction.add(containerId, fragment).addToBackStack(null).commit()
        infoShown = true
    }


    companion object {
        private const val KEY_FRAGMENT_STATE = "state_of_fragment"
        private const val KEY_CONTAINER_ID = "info_container_id"

        /**
         * Clears the shared list, then adds one Puzzle per image name. Arrays are found by name
         * with getIdentifier; a missing array makes getStringArray throw
         * Resources.NotFoundException, which only the optional second name array catches.
         */
        fun loadPuzzles(context: Context, puzzleCategory: PuzzleCategory) {
            BaseApplication.puzzleList.clear()

            val firstPart = context.resources.getStringArray(
                context.resources.getIdentifier(
                    puzzleCategory.categoryNamesInResources, "array", context.packageName
                )
            )
            // The optional "<names>_1" array supplies a second name line.
            val secondPart: Array<String>? = try {
                context.resources.getStringArray(
                    context.resources.getIdentifier(
                        puzzleCategory.categoryNamesInResources + "_1", "array", context.packageName
                    )
                )
            } catch (e: Resources.NotFoundException) {
                null
            }
            val images = context.resources.getStringArray(
                context.resources.getIdentifier(
                    puzzleCategory.categoryImagesInResources, "array", context.packageName
                )
            )
            // Both lists have one entry per image, in the same order as images.
            val (times, bestLevelsCompleted) = loadPuzzleStats(context, puzzleCategory, images.size)
            for (i in images.indices) {
                // creating a puzzle
                val puzzle = Puzzle()
                puzzle.index = i
                // If a name array is shorter than images, the index error is swallowed and the
                // puzzle keeps its default name.
                try {
                    puzzle.name = firstPart[i] +
                            if (secondPart != null) "\n" + secondPart[i] else ""
                } catch (e: Exception) {
                    // no name
                }
                puzzle.category = puzzleCategory
                puzzle.imageResId = context.resources.getIdentifier(
                    images[i], "drawable", context.packageName
                )
                puzzle.time = times[i]
                puzzle.bestLevelCompleted = bestLevelsCompleted[i]
                puzzle.orientation = detectOrientation(context, puzzle)
                // The first half is free, using integer division: 10 images give 10*50/100 = 5, so
                // indices 0 to 5 are unlocked; 7 give 3, so indices 0 to 3 are. Later indices
                // depend on the stored unlock flag.
                if (i <= images.size * 50 / 100) {
                    puzzle.isLocked = false
                } else {
                    val isUnlocked = PreferenceStore.getPreference(context,
                        PreferenceStore.resultsFileName,
                        PreferenceStore.unlockedKey + "_" + i, false
                    ) as Boolean
                    puzzle.isLocked = !isUnlocked
                }
                // adding created puzzle to puzzles array list
                BaseApplication.puzzleList.add(puzzle)
            }
        }

        /**
         * Decodes only the bounds, not the pixels; a square image counts as landscape.
         */
        private fun detectOrientation(context: Context, puzzle: Puzzle): Puzzle.Orientation {
            val opt = BitmapFactory.Options()
            opt.inJustDecodeBounds = true
            BitmapFactory.decodeResource(context.resources, puzzle.imageResId, opt)
            return if (opt.outWidth >= opt.outHeight) {
                Puzzle.Orientation.LANDSCAPE
            } else {
                Puzzle.Orientation.PORTRAIT
            }
        }


        /**
         * Reads the stored PuzzleType name, defaulting to SettingsFragment.defaultPuzzleType;
         * valueOf throws IllegalArgumentException for an unknown name.
         */
        private fun getPuzzleMode(context: Context): PuzzleType {
            val puzzleModeName = PreferenceStore.getPreference(context,
                PreferenceStore.settingsFileName, PreferenceStore.puzzleTypeKey,
                SettingsFragment.defaultPuzzleType.toString()) as String
            return PuzzleType.valueOf(puzzleModeName)
        }


        /**
         * Result keys have the form "<category>_<index>_<mode>_<level>". For each index, levels
         * are checked from one above pieceModeFour down to pieceModeOne, and the first key found
         * wins, giving the highest level completed. For example, with stored keys for levels 2 and
         * 4, the result is level 4 and its time. With no key the result is (0, 0L).
         */
        private fun loadPuzzleStats(context: Context, puzzleCategory: PuzzleCategory, size: Int): Pair<List<Long>, List<Int>> {
            val times = mutableListOf<Long>()
            val bestLevelsCompleted = mutableListOf<Int>()
            val puzzleMode = getPuzzleMode(context)
            for (i in 0 until size) {
                val (bestLevelCompleted, time) = (SettingsFragment.pieceModeFour + 1 downTo SettingsFragment.pieceModeOne).firstNotNullOfOrNull {
                    val key = puzzleCategory.toString() + "_" + i + "_" + puzzleMode + "_" + it
                    val hasResult = PreferenceStore.hasKey(context, PreferenceStore.resultsFileName, key) == true
                    if (!hasResult) {
                        null
                    } else {
                        // The last underscore-separated part of the key is the level being tried,
                        // so this parse returns that level.
                        val bestLevelCompleted = key.split("_").lastOrNull()?.toInt()
                        val time = PreferenceStore.getPreference(context,
                            PreferenceStore.resultsFileName, key, 0L) as Long
                        bestLevelCompleted!! to time
                    }
                } ?: (0 to 0L)
                bestLevelsCompleted.add(bestLevelCompleted)
                times.add(time)
            }

            return times to bestLevelsCompleted
        }
    }
}
