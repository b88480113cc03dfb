/*
 * Shows a short message in a toast-like dialog that closes itself after a delay. create packs the
 * message, delay, position and color into the fragment arguments, and onCreate unpacks them into
 * fields. onStart styles the window, positions the message frame and schedules the dismissal on a
 * Handler. onDismiss clears pending handler work so nothing scheduled outlives the dialog.
 */
package com.callador.peco.view.widget

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.DialogFragment
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.callador.peco.R

class ToastDialogFragment : DialogFragment() {



    companion object {
        fun create(message :String, dismissAfterSeconds:Long, alignParentBottom:Boolean ,grayToast: Boolean) : ToastDialogFragment {
            val fragment = ToastDialogFragment()
            val bundle = Bundle()
            bundle.putString("messageKey", message)
            // Seconds become milliseconds here, so 3 is stored as 3000; onCreate reads the value
            // back as milliseconds.
            bundle.putLong("dismissAfterSecondsKey", dismissAfterSeconds * 1000)
            bundle.putBoolean("alignParentBottomKey", alignParentBottom)
            bundle.putBoolean("grayToastKey", grayToast)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Delay before the automatic dismissal, in milliseconds; 0 schedules it right away.
     */
    private var dismissAfterMillis :Long = 0
    private var alignParentBottom :Boolean = false
    private var grayBackground :Boolean = false
    private var message:String = ""
    private val handler = Handler()
    private var onDismissAction: () -> Unit = {}


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments must be present, so instances have to come from create.
        val args = arguments!!
        message = args.getString("messageKey")
        dismissAfterMillis = args.getLong("dismissAfterSecondsKey")
        alignParentBottom = args.getBoolean("alignParentBottomKey")
        grayBackground = args.getBoolean("grayToastKey")
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The window never takes input focus, so key input stays with the window behind it, as
        // with a toast.
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
    }


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // activity!! throws if the fragment is not attached; the dialog body is the dialog_toast
        // layout.
        return AlertDialog.Builder(activity!!).setView(R.layout.dialog_toast).create()
    }


    override fun onStart() {
        super.onStart()
        // A transparent window background and zero dim leave only the message frame visible over
        // the screen.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent)
        dialog.window.setDimAmount(0f)
        val toastDialog =dialog.findViewById<FrameLayout>(R.id.toastDialog)!!
        val lp : ViewGroup.LayoutParams?  = toastDialog.layoutParams
        // Position rules apply only when the frame's parent is a RelativeLayout; for any other
        // parent the safe cast yields null and no rule is added.
        var truelp:RelativeLayout.LayoutParams? = lp as? RelativeLayout.LayoutParams
        truelp?.let{
            if( alignParentBottom ) {
                it.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)

                // Converts 14 dp of bottom padding to pixels, e.g. density 2.0 gives 28 px,
                // lifting the message off the bottom edge.
                val   scale =  toastDialog.context.resources.displayMetrics.density
                var relativeLayout = dialog.findViewById<RelativeLayout>(R.id.layout)
                relativeLayout?.setPadding( 0, 0, 0,(14 * scale).toInt() )

            } else {
                it.addRule(RelativeLayout.CENTER_VERTICAL)
            }
        }
        toastDialog.layoutParams = truelp

        if( grayBackground ) {
            // Without the gray flag the frame keeps the background from its layout.
            toastDialog.background = ContextCompat.getDrawable(toastDialog.context, R.drawable.rounded_toast_background_gray)
        }

        val textView  = dialog.findViewById<TextView>(R.id.toastMessage )!!
        textView.text = message

        // Dismiss automatically after the configured delay
        handler.postDelayed({
            onDismiss(dialog)
        }, dismissAfterMillis)
    }



    override fun onDismiss(dialog: DialogInterface?) {
        super.onDismiss(dialog)
        // Drops every pending callback, so a dismissal still waiting on the delay does not fire
        // after the dialog has already closed.
        handler.removeCallbacksAndMessages(null)
        onDismissAction()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }



}
