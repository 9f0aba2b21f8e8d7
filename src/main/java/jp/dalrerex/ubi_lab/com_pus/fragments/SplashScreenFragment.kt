/*
 * Shows a spinning loading icon with a status text, and lets the user tap the loading area to
 * retry. Events go to one listener. It must be set before onViewCreated for onSplashScreenCreated
 * to reach it. changeStatusIndicator switches between an error state (still warning icon and retry
 * text) and a loading state (loading icon, loading text and spin). A tap on the container returns
 * to the loading state and calls onRetryRequestCalled. hideLoadingContainer stops the spin and
 * makes the container invisible.
 */
package jp.dalrerex.ubi_lab.com_pus.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import jp.dalrerex.ubi_lab.com_pus.R

/**
 *
 * Splash Screen Fragment
 *
 */
class SplashScreenFragment : Fragment(), View.OnClickListener {

    /**
     * Only one listener is held, and a later setter call replaces the earlier one.
     */
    private var listener: SplashScreenEventListener? = null

    companion object {
        fun getInstance() = SplashScreenFragment()
    }

    interface SplashScreenEventListener {
        fun onSplashScreenCreated()
        fun onRetryRequestCalled()
    }

    fun setSplashScreenEventListener(l: SplashScreenEventListener) {
        this.listener = l
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_splash_screen, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The container stays clickable in every state, so a tap while already loading also
        // requests a retry.
        this.requireView().findViewById<LinearLayout>(R.id.llLoadingContainer).setOnClickListener(this)
        startAnimation()
        listener?.onSplashScreenCreated()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Safe calls cover the case where the fragment's view is already gone by the time
        // onDestroy runs.
        if (this.view?.findViewById<ImageView>(R.id.ivLoadingIcon) != null) {
            this.view?.findViewById<ImageView>(R.id.ivLoadingIcon)?.clearAnimation()
        }
    }

    override fun onClick(v: View?) {
        // Clicks from views other than the loading container are ignored.
        v?.id?.let {
            when (it) {
                R.id.llLoadingContainer -> {
                    changeStatusIndicator(isErrorOccurred = false)
                    listener?.onRetryRequestCalled()
                }
                else -> {}
            }
        }
    }

    private fun startAnimation() {
        // 3600 degrees is ten turns per 5000 ms, or one turn every 500 ms, around the icon's
        // center. The linear interpolator keeps the speed even across each repeat.
        val rotation = RotateAnimation(0f, 3600f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        rotation.interpolator = LinearInterpolator()
        rotation.repeatCount = Animation.INFINITE
        rotation.duration = 5000
        this.requireView().findViewById<ImageView>(R.id.ivLoadingIcon).startAnimation(rotation)
    }

    private fun stopAnimation() {
        this.requireView().findViewById<ImageView>(R.id.ivLoadingIcon).clearAnimation()
    }

    /**
     * Change the status indicator to the error or loading mode
     * @param isErrorOccurred - An Error has occurred or not
     */
    fun changeStatusIndicator(
            isErrorOccurred: Boolean) {
        if (isErrorOccurred) {
            stopAnimation()
            // activity!! throws if the fragment is no longer attached when the status changes.
            this.requireView().findViewById<ImageView>(R.id.ivLoadingIcon).setImageDrawable(activity!!.resources.getDrawable(R.drawable.ic_warning_black_24dp))
            this.requireView().findViewById<TextView>(R.id.tvLoadingStatus).text = activity!!.resources.getText(R.string.status_retry)
        } else {
            this.requireView().findViewById<ImageView>(R.id.ivLoadingIcon).setImageDrawable(activity!!.resources.getDrawable(R.mipmap.ic_loading))
            this.requireView().findViewById<TextView>(R.id.tvLoadingStatus).text = activity!!.resources.getText(R.string.status_loading)
            startAnimation()
        }
    }

    fun hideLoadingContainer() {
        stopAnimation()
        // INVISIBLE hides the container but, unlike GONE, keeps its space in the layout.
        this.requireView().findViewById<LinearLayout>(R.id.llLoadingContainer).visibility = View.INVISIBLE
    }
}
