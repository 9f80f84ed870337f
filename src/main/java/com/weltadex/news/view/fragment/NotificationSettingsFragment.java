/*
 * onCreateView builds a list of four notification choices with a blank header and an e-mail
 * footer. AppSettings stores both the choice and the address. getView checks each row against the
 * stored choice, so a click only has to store the value and refresh the list. Both a click and a
 * valid address set the send flag. The e-mail field is shown only for the choices that deliver
 * vote results. The close button acts as back.
 */
package com.weltadex.news.view.fragment;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.weltadex.news.R;
import com.weltadex.news.model.APIConstants;
import com.weltadex.news.tools.Analytics;
import com.weltadex.news.tools.AppSettings;
import com.weltadex.news.tools.FontUtils;
import com.weltadex.news.tools.UiUtils;

/**
 * Choice of the pushes to get, and an e-mail address for vote results. The choice is marked to be sent;
 * CategoryListFragment sends it to the server on its next resume.
 */
public class NotificationSettingsFragment extends ListFragment
implements View.OnClickListener, TextView.OnEditorActionListener {

    /**
     * VALUES and LABELS run in parallel. Row i shows LABELS[i] and stores VALUES[i], so the two
     * arrays must keep the same length and order.
     */
    private static final String[] VALUES = { AppSettings.NOTIFY_ALL, AppSettings.NOTIFY_BREAKING_NEWS,
            AppSettings.NOTIFY_VOTE, AppSettings.NOTIFY_OFF };
    private static final int[] LABELS = { R.string.notify_all, R.string.notify_breaking,
            R.string.notify_vote, R.string.notify_off };

    private AppSettings appSettings;
    private EditText email;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field because the click and editor callbacks later read and write it.
        appSettings = new AppSettings(getActivity());
        View rootView = inflater.inflate(R.layout.list_default, container, false);

        int backgroundColor = AppSettings.backgroundColor;
        rootView.setBackgroundColor(backgroundColor);
        UiUtils.setBackgroundDrawable(rootView.findViewById(R.id.divider), UiUtils.getDivider(backgroundColor));

        rootView.findViewById(R.id.close).setOnClickListener(this);

        FontUtils.findBoldTextView(rootView, R.id.title).setText(R.string.setting_notifications);

        ListView listView = UiUtils.getListView(rootView, backgroundColor);
        // The list takes focus only when no child wants it, so the e-mail footer can get focus for
        // typing.
        listView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        // The header is not selectable and shifts every row position by one, which onListItemClick
        // corrects.
        listView.addHeaderView(inflater.inflate(R.layout.list_empty_header, listView, false), null, false);

        // the e-mail, as the vote flow asks for it, goes with the choices that send vote results
        email = new EditText(getActivity());
        email.setHint(R.string.notify_email);
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        email.setImeOptions(EditorInfo.IME_ACTION_DONE);
        email.setText(appSettings.getEmail());
        email.setOnEditorActionListener(this);
        // The header and footer are added before setListAdapter, as older Android versions
        // require.
        listView.addFooterView(email, null, false);
        // The field's first visibility comes from the stored choice.
        updateEmail();

        // getView is overridden and inflates its own row, so the resource id 0 given here is never
        // inflated.
        setListAdapter(new ArrayAdapter<String>(getActivity(), 0, VALUES) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.category_settings_row, parent, false);
                FontUtils.findNormalTextView(v, R.id.name).setText(LABELS[position]);
                ((CheckBox) v.findViewById(R.id.checkBox)).setChecked(VALUES[position].equals(appSettings.getNotify()));
                return v;
            }
        });

        Analytics.getInstance().otherPages();

        return rootView;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // For example, with one header a click at position 2 stores VALUES[1], the breaking-news
        // choice.
        appSettings.setNotify(VALUES[position - l.getHeaderViewsCount()]);
        // The choice is only marked here; nothing is sent from this fragment.
        appSettings.setSendNotifyToServer(true);
        // The visibility follows the new choice. Choosing "off" hides the address but keeps it
        // stored.
        updateEmail();
        ((ArrayAdapter<?>) getListAdapter()).notifyDataSetChanged();
    }

    private void updateEmail() {
        String notify = appSettings.getNotify();
        boolean votes = AppSettings.NOTIFY_ALL.equals(notify) || AppSettings.NOTIFY_VOTE.equals(notify);
        email.setVisibility(votes ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        // Only the Done action stores the address. Leaving the field any other way keeps the typed
        // text unsaved.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            String address = textView.getText().toString();
            // An invalid address only shows a toast; nothing is stored or marked for sending.
            if (APIConstants.isValidEmail(address)) {
                appSettings.setEmail(address);
                appSettings.setSendNotifyToServer(true);
            } else {
                Toast.makeText(getActivity(), R.string.validation_email, Toast.LENGTH_LONG).show();
            }
        }
        // Returning false lets the default Done handling, such as closing the keyboard, run as
        // well.
        return false;
    }

    @Override
    public void onClick(View v) {
        // The close button behaves exactly like the back key of the activity.
        getActivity().onBackPressed();
    }
}
