/*
 * Each public helper reduces to create. create puts the title, message, image and button texts
 * into the argument bundle and keeps the listener and adapter in fields. onCreateDialog builds an
 * AlertDialog from them. onStart runs after the dialog is shown and its buttons exist, and adds
 * button drawables and top placement. Every button and row click goes through one wrapper that
 * turns a button's which into its view id, then through the listener.
 */
package com.weltadex.news.view.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.weltadex.news.R;
import com.weltadex.news.tools.UiUtils;

/**
 * Message, button and list dialogs. A button's listener gets the button's view id
 * (R.id.positiveButton, neutralButton, negativeButton) as which, a list's the row index.
 * Messages are HTML.
 */
public class SimpleDialogFragment extends DialogFragment {

    /**
     * Every dialog of this class is shown under this one tag.
     */
    private static final String TAG = "simple_dialog";
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_IMAGE = "image";
    private static final String ARG_BUTTONS = "buttons";
    private static final String ARG_DRAWABLES = "drawables";
    private static final String ARG_TOP = "top";
    /**
     * Button order of the arguments: positive, neutral, negative.
     */
    private static final int[] BUTTONS = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE};
    /**
     * View ids by -1 - which: BUTTON_POSITIVE is -1, BUTTON_NEGATIVE -2, BUTTON_NEUTRAL -3.
     */
    private static final int[] BUTTON_IDS = {R.id.positiveButton, R.id.negativeButton, R.id.neutralButton};

    /**
     * Listener and list are kept in plain fields, so a dialog recreated by the system has none.
     */
    private DialogInterface.OnClickListener listener;
    private ListAdapter adapter;

    public static void show(FragmentActivity activity, String title, String message) {
        // Cancelable by default.
        show(activity, title, message, true);
    }

    public static void show(FragmentActivity activity, int titleId, int messageId) {
        show(activity, titleId, messageId, true);
    }

    public static void show(FragmentActivity activity, int titleId, int messageId, boolean cancelable) {
        // A titleId of 0 gives a dialog without a title; the message id is always looked up.
        show(activity, titleId == 0 ? null : getString(activity, titleId), getString(activity, messageId), cancelable);
    }

    public static void show(FragmentActivity activity, String title, String message, boolean cancelable) {
        // Only a positive OK button and no listener, so tapping it just dismisses the dialog.
        show(activity, title, message, null, new String[] {activity.getString(android.R.string.ok), null, null}, null, null, cancelable);
    }

    public static void showOffline(FragmentActivity activity, int titleId, int messageId) {
        // The same plain message dialog with an OK button.
        show(activity, titleId, messageId);
    }

    public static void showRetry(FragmentActivity activity, int titleId, int messageId, int buttonTextId, DialogInterface.OnClickListener listener) {
        // Not cancelable: back and outside taps do nothing, so the listener's button is the only
        // way out.
        show(activity, getString(activity, titleId), getString(activity, messageId), null,
                new String[] {activity.getString(buttonTextId), null, null}, null, listener, false);
    }

    public static void showRating(FragmentActivity activity, String message, DialogInterface.OnClickListener listener) {
        // Rate, later and no map to the positive, neutral and negative buttons. The listener
        // receives their view ids.
        show(activity, null, message, null, new String[] {activity.getString(R.string.setting_rate),
                activity.getString(R.string.later), activity.getString(R.string.no)}, null, listener, true);
    }

    public static void showPremium(FragmentActivity activity, int titleId, int descriptionId, int positiveTextId, int neutralTextId,
            DialogInterface.OnClickListener listener) {
        show(activity, getString(activity, titleId), getString(activity, descriptionId), null, new String[] {activity.getString(positiveTextId),
                activity.getString(neutralTextId), activity.getString(R.string.no)}, null, listener, true);
    }

    public static void showPremiumContent(FragmentActivity activity, String message, ListAdapter adapter, DialogInterface.OnClickListener listener) {
        // The message goes in as the title, and there are no buttons; the listener hears the
        // tapped row's index.
        show(activity, message, null, null, null, adapter, listener, true);
    }

    /**
     * image: a URL or a drawable id as text. A button without text is left out.
     */
    public static void showCustom(FragmentActivity activity, String image, String message, DialogInterface.OnClickListener listener,
            String positiveText, String neutralText, String negativeText) {
        // A non-null image replaces the title with an image view in onCreateDialog.
        show(activity, null, message, image, new String[] {positiveText, neutralText, negativeText}, null, listener, true);
    }

    /**
     * As above, with a drawable (0 = none) beside each button text.
     */
    public static void showCustom(FragmentActivity activity, String image, String message, DialogInterface.OnClickListener listener,
            int positiveDrawable, String positiveText, int neutralDrawable, String neutralText, int negativeDrawable, String negativeText) {
        SimpleDialogFragment fragment = create(null, message, image, new String[] {positiveText, neutralText, negativeText}, null, listener, true);
        // The drawables go into the arguments after create and are applied in onStart, in the same
        // positive, neutral, negative order as BUTTONS.
        fragment.getArguments().putIntArray(ARG_DRAWABLES, new int[] {positiveDrawable, neutralDrawable, negativeDrawable});
        fragment.show(activity.getSupportFragmentManager(), TAG);
    }

    /**
     * List dialog whose top is at the screen y top.
     */
    public static void showCategorySelection(FragmentActivity activity, ListAdapter adapter, DialogInterface.OnClickListener listener, int top) {
        SimpleDialogFragment fragment = create(null, null, null, null, adapter, listener, true);
        // Only this dialog has ARG_TOP. onStart checks containsKey, not the value, so a top of 0
        // still moves the dialog to the top.
        fragment.getArguments().putInt(ARG_TOP, top);
        fragment.show(activity.getSupportFragmentManager(), TAG);
    }

    /**
     * The listener hears only the positive button.
     */
    public static void showConfirmation(FragmentActivity activity, String message, int positiveTextId, final DialogInterface.OnClickListener listener) {
        show(activity, null, message, null, new String[] {activity.getString(positiveTextId), null, activity.getString(R.string.no)}, null,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The wrapper in onCreateDialog has already turned BUTTON_POSITIVE into
                        // R.id.positiveButton, so the check uses the view id. The negative button
                        // only dismisses.
                        if (which == R.id.positiveButton) {
                            listener.onClick(dialog, which);
                        }
                    }
                }, true);
    }

    /**
     * The string as HTML; throws Resources.NotFoundException when it is missing.
     */
    public static String getString(Context context, int id) {
        // For example, "a\nb" becomes "a<br/>b", so the line break survives HTML parsing, which
        // treats a newline as a plain space.
        return context.getString(id).replace("\n", "<br/>");
    }

    private static void show(FragmentActivity activity, String title, String message, String image, String[] buttons, ListAdapter adapter,
            DialogInterface.OnClickListener listener, boolean cancelable) {
        // The one path that both builds and shows the dialog for every plain helper.
        create(title, message, image, buttons, adapter, listener, cancelable).show(activity.getSupportFragmentManager(), TAG);
    }

    private static SimpleDialogFragment create(String title, String message, String image, String[] buttons, ListAdapter adapter,
            DialogInterface.OnClickListener listener, boolean cancelable) {
        Bundle args = new Bundle();
        // Null title, message, image or buttons are stored as null; onCreateDialog skips each part
        // that is null.
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_IMAGE, image);
        args.putStringArray(ARG_BUTTONS, buttons);
        SimpleDialogFragment fragment = new SimpleDialogFragment();
        fragment.setArguments(args);
        // The DialogFragment's cancelable flag, not the builder's, decides whether back and
        // outside taps close it.
        fragment.setCancelable(cancelable);
        // Set directly on the new instance. Because these fields are not part of the arguments, a
        // dialog rebuilt from its arguments has neither.
        fragment.listener = listener;
        fragment.adapter = adapter;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // A null title leaves the dialog without a title.
        builder.setTitle(args.getString(ARG_TITLE));
        if (args.getString(ARG_MESSAGE) != null) {
            // The message is parsed as HTML, so the <br/> from getString becomes a line break.
            builder.setMessage(UiUtils.fromHtml(args.getString(ARG_MESSAGE)));
        }
        if (args.getString(ARG_IMAGE) != null) {
            ImageView image = new ImageView(getActivity());
            image.setAdjustViewBounds(true);
            // The screen width is passed as both size bounds, and adjustViewBounds lets the view
            // keep the image's proportions.
            int width = UiUtils.getDisplayMetrics(getActivity()).widthPixels;
            UiUtils.loadImage(getActivity(), image, width, width, args.getString(ARG_IMAGE));
            // The custom title view takes the place of any text title set above.
            builder.setCustomTitle(image);
        }
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Without a listener, for example after the system recreates the dialog, a click
                // only dismisses it.
                if (listener != null) {
                    // Row indexes of 0 and up pass through unchanged. A button's negative which
                    // indexes BUTTON_IDS. For example, BUTTON_NEUTRAL (-3) gives index 2 and
                    // R.id.neutralButton.
                    listener.onClick(dialog, which >= 0 ? which : BUTTON_IDS[-1 - which]);
                }
            }
        };
        if (adapter != null) {
            // Row taps use the same wrapper and reach the listener with the row index.
            builder.setAdapter(adapter, onClickListener);
        }
        String[] buttons = args.getStringArray(ARG_BUTTONS);
        if (buttons != null) {
            // A null or empty text leaves that button out. The array is read at indexes 0 to 2, so
            // it needs three entries.
            if (!TextUtils.isEmpty(buttons[0]))
                builder.setPositiveButton(buttons[0], onClickListener);
            if (!TextUtils.isEmpty(buttons[1]))
                builder.setNeutralButton(buttons[1], onClickListener);
            if (!TextUtils.isEmpty(buttons[2]))
                builder.setNegativeButton(buttons[2], onClickListener);
        }
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The buttons and window exist only once the dialog is shown, which super.onStart does.
        AlertDialog dialog = (AlertDialog) getDialog();
        int[] drawables = getArguments().getIntArray(ARG_DRAWABLES);
        // The null check runs on every pass, so dialogs without drawables skip the loop. Index i
        // pairs BUTTONS[i] with drawables[i].
        for (int i = 0; drawables != null && i < BUTTONS.length; i++) {
            dialog.getButton(BUTTONS[i]).setCompoundDrawablesWithIntrinsicBounds(drawables[i], 0, 0, 0);
        }
        if (getArguments().containsKey(ARG_TOP)) {
            // With TOP gravity, y is the distance in pixels from the top of the screen to the
            // dialog's window.
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.gravity = Gravity.TOP;
            params.y = getArguments().getInt(ARG_TOP);
            dialog.getWindow().setAttributes(params);
        }
    }
}
