/*
 * Second step of a vote flow, where the user picks how to hear about the poll result: by email, by
 * push notification, or not at all. Each choice stores a notify setting and an analytics event,
 * then goes through saveVoteAnswer. That method sends the answer in the background and swaps this
 * fragment for Vote3Fragment. The answer comes from the fragment arguments under ARG_ANSWER, and
 * the article id comes from the host activity's intent.
 */
package com.weltadex.news.view.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.weltadex.news.R;
import com.weltadex.news.model.APIConstants;
import com.weltadex.news.tools.Analytics;
import com.weltadex.news.tools.AppSettings;
import com.weltadex.news.tools.FontUtils;
import com.weltadex.news.tools.SaveVoteAnswerTask;

public class Vote2Fragment  extends Fragment implements View.OnClickListener  {
    /**
     * Argument key for the user's answer; saveVoteAnswer reads it, so getArguments() must be
     * non-null when a choice is made.
     */
    public static final String ARG_ANSWER = "answer";

    private AppSettings appSettings;
    private Button emailButton;
    private Button notificationButton;
    private Button negativeButton;
    private TextView email;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field so the email editor listener below can store the address and notify
        // flag.
        appSettings = new AppSettings(getActivity());

        View rootView = inflater.inflate(R.layout.vote2, container, false);

        rootView.findViewById(R.id.questionContainer).setBackgroundColor(AppSettings.backgroundColor);
        FontUtils.findBoldTextView(rootView, R.id.question);

        emailButton = rootView.findViewById(R.id.emailButton);
        emailButton.setOnClickListener(this);
        email = FontUtils.findNormalTextView(rootView, R.id.email);
        // Prefills the field with the previously stored address, so a returning user can just
        // confirm it.
        email.setText(appSettings.getEmail());
        email.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // Only the keyboard's Done action submits; other editor actions fall through
                // untouched.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String email = textView.getText().toString();

                    boolean isValidEmail = APIConstants.isValidEmail(email);
                    // An invalid address only shows a toast and leaves the user on this screen to
                    // correct it; nothing is stored or sent.
                    if (isValidEmail) {
                        appSettings.setEmail(email);
                        appSettings.setNotify("true");
                        Analytics.getInstance().trackVoteNotification("Email");
                        saveVoteAnswer(email, null);
                    } else {
                        Toast.makeText(Vote2Fragment.this.getActivity(), getResources().getString(R.string.validation_email), Toast.LENGTH_LONG).show();
                    }
                }
                // Returning false leaves the action unconsumed, so the default Done handling still
                // runs after this listener.
                return false;
            }
        });

        notificationButton = rootView.findViewById(R.id.notificationButton);
        notificationButton.setOnClickListener(this);
        FontUtils.findNormalTextView(rootView, R.id.notificationText);

        negativeButton = rootView.findViewById(R.id.negativeButton);
        negativeButton.setOnClickListener(this);
        FontUtils.findNormalTextView(rootView, R.id.negativeAnswer);

        return rootView;
    }

    @Override
    public void onClick(View v) {
        // The email button does not save anything; it only forces the soft keyboard open and
        // focuses the field, and the Done action above does the saving.
        AppSettings appSettings = new AppSettings(getActivity());

        switch (v.getId()) {
            case R.id.emailButton:
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInputFromWindow(email.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
                email.requestFocus();
                break;

            case R.id.notificationButton:
            case R.id.notificationText:
                Analytics.getInstance().trackVoteNotification("Notification");
                appSettings.setNotify("true");
                // The notification choice sends the stored GCM registration id as the device token
                // instead of an email.
                saveVoteAnswer(null, appSettings.getGcmRegistrationId());
                break;

            case R.id.negativeButton:
            case R.id.negativeAnswer:
                Analytics.getInstance().trackVoteNotification("None");
                // The decline path stores "breaking" rather than "true" as the notify value and
                // sends neither an email nor a token.
                appSettings.setNotify("breaking");
                saveVoteAnswer(null, null);
                break;
        }
    }

    /**
     * At most one of email and devicetoken is non-null, depending on which choice the caller
     * handles.
     */
    private void saveVoteAnswer(String email, String devicetoken) {
        String articleId = getActivity().getIntent().getStringExtra("articleId");
        String answer = this.getArguments().getString(ARG_ANSWER);

        // Without an article id in the intent or an answer argument, nothing is sent, but the flow
        // still advances to the next step below.
        if (articleId != null && answer != null) {
            SaveVoteAnswerTask saveTask = new SaveVoteAnswerTask(getActivity(), null);
            saveTask.execute(articleId, answer, email, devicetoken);
        }

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
        transaction.replace(R.id.content, new Vote3Fragment()).commit();
    }
}
