/*
 * Hosts a ZXing camera scanner inside this fragment's layout and hands each decoded code's text to
 * the host activity. The scanner view is built in onViewCreated and added to the
 * rlQRScannerContainer layout. The camera runs only between the owner's calls to startScan and
 * stopScan. Before the view exists, both calls do nothing. Decoded results arrive in handleResult,
 * which puts the text in a map and passes it to the parent activity's fragmentCallback with the
 * QR-captured ID.
 */
package jp.dalrerex.ubi_lab.com_pus.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import com.google.zxing.Result

import jp.dalrerex.ubi_lab.com_pus.R
import jp.dalrerex.ubi_lab.com_pus.abstracts.AbstractActivity
import jp.dalrerex.ubi_lab.com_pus.abstracts.AbstractFragment
import jp.dalrerex.ubi_lab.com_pus.constants.IntegerConstants
import jp.dalrerex.ubi_lab.com_pus.constants.StatusConstants
import jp.dalrerex.ubi_lab.com_pus.constants.StringConstants

import me.dm7.barcodescanner.zxing.ZXingScannerView

class QRFragment : AbstractFragment(), ZXingScannerView.ResultHandler {

    companion object {
        fun getInstance() = QRFragment()
    }

    /**
     * Stays null until onViewCreated runs, which is why startScan and stopScan use safe calls.
     */
    private var scannerView: ZXingScannerView? = null
    private var parentActivity: AbstractActivity? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_qr, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        scannerView = ZXingScannerView(activity)
        this.requireView().findViewById<RelativeLayout>(R.id.rlQRScannerContainer).addView(scannerView)
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // The cast throws if the host activity is not an AbstractActivity, while a null activity
        // simply stays null.
        parentActivity = activity as AbstractActivity?
    }

    fun startScan() {
        // The handler must be registered before the camera starts, or decoded results would not
        // reach handleResult.
        scannerView?.setResultHandler(this)
        scannerView?.startCamera()
    }

    fun stopScan() {
        scannerView?.stopCamera()
    }

    override fun handleResult(result: Result?) {
        val retObj = HashMap<String, Any?>()
        // If result is null, the map still gets the key but with a null value.
        retObj[StringConstants.CALLBACK_OBJ_KEY_CAPTURED_QR_VALUE] = result?.text
        parentActivity?.fragmentCallback(StatusConstants.CALLBACK_ID_QR_CAPTURED, retObj)
    }

    override fun serverConnectionCallback(callbackId: Int, objects: HashMap<String, Any?>) {
    }

    override val fragmentId: Int = IntegerConstants.FRAGMENT_ID_QR
}
