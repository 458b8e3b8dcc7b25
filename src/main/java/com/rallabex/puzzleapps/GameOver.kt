/*
 * Results screen shown after a puzzle is finished: it shows the finish time and the star level and
 * offers replay, the next puzzle or a return home. The finished puzzle comes from an intent extra
 * or from saved state. The next puzzle is the following entry in BaseApplication.puzzleList,
 * wrapping back to the first. When that next puzzle is locked, a rewarded ad is preloaded; earning
 * the reward stores an unlocked flag and clears isLocked, and closing the ad then starts the
 * puzzle. Going back increments the back-to-main count and may show the shared interstitial first,
 * and saved instance state keeps both the puzzle and the whole list.
 */
package com.rallabex.puzzleapps

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import databinding.ActivityGameOverBinding
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.rallabex.animalgamesforkidspuzzles.R
import puzzle.AppUtils
import puzzle.PreferenceStore
import puzzle.PuzzleCategory
import puzzle.Puzzle
import puzzle.SettingsFragment

class GameOver : AppCompatActivity(), OnUserEarnedRewardListener {
    /**
     * Loads a rewarded ad; with [showProgress] the progress view is shown and the ad is played once loaded.
     */
    private fun requestRewardedAd(showProgress: Boolean) {
        // With showProgress the user is waiting, so a failure shows a toast and a successful load
        // plays the ad at once; without it the ad is only preloaded.
        if (showProgress) binding.progressBar.setVisibility(View.VISIBLE)
        val extras = Bundle()
        extras.putString("npa", "1")
        val adRequest = AdRequest.Builder()
            .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
            .build()
        RewardedAd.load(
            this,
            getString(R.string.rewarded_ad_id),
            adRequest,
            object : RewardedAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    Log.d("GameOver", adError.message)
                    if (showProgress) binding.progressBar.setVisibility(View.GONE)
                    // Clearing the field makes the next watch-ad click start a fresh request with
                    // progress shown.
                    rewardedAd = null
                    if (showProgress) {
                        Toast.makeText(
                            this@GameOver,
                            R.string.error_msg,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }

                override fun onAdLoaded(ad: RewardedAd) {
                    Log.d("GameOver", "Rewarded Ad was loaded.")
                    rewardedAd = ad
                    // Attaching rewardedAdCallback before any show lets the dismissal either start
                    // the next puzzle or remind the user to finish the ad.
                    rewardedAd?.setFullScreenContentCallback(rewardedAdCallback)
                    if (showProgress) {
                        binding.progressBar.setVisibility(View.GONE)
                        // This activity is both the showing context and the
                        // OnUserEarnedRewardListener, so the reward reaches onUserEarnedReward.
                        rewardedAd?.show(
                            this@GameOver,
                            this@GameOver
                        )
                    }
                }
            })
    }

    private fun replayPuzzle(view: View) {
        val intent = Intent(applicationContext, GamePlayActivity::class.java)
        // Sends the finished puzzle back to GamePlayActivity to be played again; finish then
        // removes this screen from the back stack.
        intent.putExtra(
            Puzzle.extraKey,
            puzzleItem
        )
        startActivity(intent)
        finish()
    }

    private fun onWatchAdClick(view: View) {
        //Show a dialog and Unlock on Completion
        if (nextPuzzle.isLocked) {
            // The next puzzle is locked, so once the reward dialog is confirmed a cached rewarded
            // ad plays directly; otherwise one is requested with progress and played when it
            // loads.
            AppUtils.showRewardDialog(this) {
                if (rewardedAd != null) rewardedAd?.show(
                    this,
                    this@GameOver
                ) else requestRewardedAd(true)
            }
        } else {
            // The next puzzle is already unlocked, so no ad is needed.
            startNextPuzzle()
        }
    }

    private fun onHomeClick(view: View) {
        // Reuses the back handling, so the home button also counts toward the interstitial cycle.
        onBackPressed()
    }

    private fun startNextPuzzle() {
        Intent(applicationContext, GamePlayActivity::class.java).apply {
            putExtra(Puzzle.extraKey, nextPuzzle)
            startActivity(this)
        }
        finish()
    }

    private fun updateStars(stars: Int) {
        // For example, stars = 2 first sets views 2 and 3 to empty borders, then views 0 and 1 to
        // filled stars.
        var i = stars
        while (i < starViews.size) {
            if (starViews[i] != null) starViews[i]?.setImageResource(R.drawable.ic_star_border_24dp)
            i++
        }
        for (i in 0 until stars) {
            if (starViews[i] != null) starViews[i]?.setImageResource(R.drawable.ic_star_filled_24dp)
        }
    }


    private val nextPuzzle: Puzzle
        private get() = BaseApplication.puzzleList[nextPuzzleIndex]

    private val nextPuzzleIndex: Int
        /**
         * Wraps around after the last puzzle: with 10 puzzles, index 3 leads to 4 and index 9
         * leads to 0.
         */
        private get() =
                if (puzzleItem.index < BaseApplication.puzzleList.size - 1) puzzleItem.index + 1 else 0

    /**
     * Index 4 is saved as unlockedKey + "_4". Clearing isLocked on the in-memory item lets the
     * dismissal callback start the puzzle right away.
     */
    private fun markRewardClaimed(index: Int) {
        val unlockedKey = PreferenceStore.unlockedKey + "_" + index
        PreferenceStore.putPreference(
            this,
            PreferenceStore.resultsFileName,
            unlockedKey,
            true
        )
        nextPuzzle.isLocked = false
    }


    private lateinit var puzzleItem: Puzzle

    /**
     * Holds an ad only between loading and showing; it is cleared once the ad shows or fails to
     * show.
     */
    private var rewardedAd: RewardedAd? = null
    private lateinit var binding: ActivityGameOverBinding

    private val context: Context = this
    /**
     * Four star views, set in onCreate, which updateStars indexes by star count.
     */
    private val starViews = arrayOfNulls<ImageView?>(4)




    override fun onUserEarnedReward(rewardItem: RewardItem) {
        // Unlocks the puzzle after the current one, the same puzzle that startNextPuzzle opens.
        markRewardClaimed(nextPuzzleIndex)
    }


    private inner class RewardedAdCallback : FullScreenContentCallback() {
        override fun onAdDismissedFullScreenContent() {
            Log.d("GameOver", "Reward Ad was dismissed.")
            // Preloads another rewarded ad without progress, so a later click can show it at once.
            requestRewardedAd(false)
            // isLocked is still set if the reward was not earned, so the user is told to finish
            // the ad and the screen does not move on.
            if (nextPuzzle.isLocked) {
                Toast.makeText(
                    this@GameOver,
                    R.string.complete_video_ad,
                    Toast.LENGTH_LONG
                ).show()
            } else {
                startNextPuzzle()
            }
        }

        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            Log.d("GameOver", "Reward Ad failed to show.")
            rewardedAd = null
            Toast.makeText(
                this@GameOver,
                R.string.error_msg,
                Toast.LENGTH_LONG
            ).show()
        }

        override fun onAdShowedFullScreenContent() {
            Log.d("GameOver", "Ad showed fullscreen content.")
            // A shown ad cannot be reused, so the field is cleared and the next request loads a
            // new one.
            rewardedAd = null
        }
    }

    override fun onBackPressed() {
        // The count is incremented before the check, so the parity test in
        // showInterstitialIfNeeded sees the new value.
        AppUtils.incrementBackToMainCount(this)
        val showedInterstitial = BaseApplication.showInterstitialIfNeeded(this)
        if (showedInterstitial) {
            if (BaseApplication.interstitialAd != null) {
                // Whether the ad is closed or fails to show, the handler clears the shared ad,
                // runs the default back action and closes this screen.
                BaseApplication.interstitialAd?.setFullScreenContentCallback(object :
                    FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        super.onAdDismissedFullScreenContent()
                        BaseApplication.interstitialAd = null
                        proceedBackAfterAd()
                        this@GameOver.finish()
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        super.onAdFailedToShowFullScreenContent(adError)
                        BaseApplication.interstitialAd = null
                        proceedBackAfterAd()
                        this@GameOver.finish()
                    }
                })
            }
        } else {
            // No interstitial this time, so the default back handling and finish close this screen
            // straight away.
            super.onBackPressed()
            finish()
        }
    }

    private fun proceedBackAfterAd() {
        // super here is the activity's default back handling, which skips this class's override
        // and its ad logic, so calling it from the ad callback cannot loop.
        super.onBackPressed()
    }

    /**
     * Clears the shared interstitial and opens the next puzzle whether the ad was closed or could
     * not be shown.
     */
    private inner class NextPuzzleAdCallback : FullScreenContentCallback() {
        override fun onAdDismissedFullScreenContent() {
            BaseApplication.interstitialAd = null
            Log.d("GameOver Ads", "Ad was dismissed, we should play next puzzle")
            startNextPuzzle()
        }
        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            BaseApplication.interstitialAd = null
            Log.d("GameOver Ads", "Ad failed to show, we should play next puzzle")
            startNextPuzzle()
        }
        override fun onAdShowedFullScreenContent() {
            Log.d("GameOver Ads", "Ad showed fullscreen content.")
        }
    }

    /**
     * Created once per activity, so the same callback is attached to every rewarded ad that loads.
     */
    private val rewardedAdCallback = RewardedAdCallback()
    private val nextPuzzleAdCallback = NextPuzzleAdCallback()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityGameOverBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Load banner ad.
        AppUtils.loadBannerAd(binding.bannerAdView, this)
        // After recreation the saved list replaces the shared one first, because the fallback
        // lookup and nextPuzzle both index into it.
        if (savedInstanceState != null) {
            if (savedInstanceState.getParcelableArrayList<Puzzle>(
                    "PuzzleArrayList"
                ) != null
            ) {
                BaseApplication.puzzleList =
                    savedInstanceState.getParcelableArrayList<Puzzle>(
                        "PuzzleArrayList"
                    ) as ArrayList<Puzzle>
            }
            // When no puzzle was saved, this falls back to the list entry at the stored started
            // index, whose default is CATEGORY1's ordinal.
            puzzleItem = savedInstanceState.getParcelable<Puzzle>(
                Puzzle.extraKey
            ) ?: BaseApplication.puzzleList.get(
                PreferenceStore.getPreference(
                    this,
                    PreferenceStore.settingsFileName,
                    PreferenceStore.indexStartedKey,
                    PuzzleCategory.CATEGORY1.ordinal
                ) as Int
            )
        } else {
            // On a normal start the puzzle comes from the intent extra, with the same fallback to
            // the stored started index.
            puzzleItem = intent.getParcelableExtra<Puzzle>(
                Puzzle.extraKey
            ) ?: BaseApplication.puzzleList.get(
                PreferenceStore.getPreference(
                    this,
                    PreferenceStore.settingsFileName,
                    PreferenceStore.indexStartedKey,
                    PuzzleCategory.CATEGORY1.ordinal
                ) as Int
            )
        }

        //Get The Reward Object
        if (nextPuzzle.isLocked) requestRewardedAd(false)

        //Get Stars
        starViews[0] = findViewById(R.id.img_star_1)
        starViews[1] = findViewById(R.id.img_star_2)
        starViews[2] = findViewById(R.id.img_star_3)
        starViews[3] = findViewById(R.id.img_star_4)

        //Rate if not yet
        val rated = PreferenceStore.getPreference(
            this,
            PreferenceStore.settingsFileName,
            PreferenceStore.appRatedKey,
            false
        ) as Boolean
        // The rate prompt is offered only until the app-rated flag has been stored.
        if (!rated) AppUtils.maybeShowRateDialog(this)
        binding.timeText.setText(
            AppUtils.formatTime(
                puzzleItem.time
            )
        )

        //Update Stars
        updateStars(
            PreferenceStore.getPreference(
                this,
                PreferenceStore.settingsFileName,
                PreferenceStore.puzzleLevelKey,
                SettingsFragment.starModeOne
            ) as Int
        )

        //Play Again
        binding.playAgainButton.setOnClickListener { view ->
            replayPuzzle(
                view
            )
        }

        //Watch AD
        binding.watchAdButton.setOnClickListener { view ->
            onWatchAdClick(
                view
            )
        }
        binding.homeButton.setOnClickListener { view ->
            onHomeClick(
                view
            )
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        Log.d("GameOver", "onSaveInstanceState: ")
        // Saves the finished puzzle and the whole shared list under the same keys that onCreate
        // reads back.
        outState.putParcelable(Puzzle.extraKey, puzzleItem)
        outState.putParcelableArrayList(
            "PuzzleArrayList",
            BaseApplication.puzzleList
        )
        super.onSaveInstanceState(outState)
    }

    companion object {
    }
}
