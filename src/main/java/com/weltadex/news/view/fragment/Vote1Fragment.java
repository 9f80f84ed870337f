/*
 * Shows a yes/no vote whose question, answer labels, end time and article id come from the hosting
 * activity's intent. While resumed, a timer refreshes a countdown to the end time every second and
 * finishes the activity once the end has passed. Choosing yes or no records the answer as "0" or
 * "1" and updates the vote counters. It then either hands the answer to Vote2Fragment or, when a
 * notify setting exists, submits it with SaveVoteAnswerTask and shows Vote3Fragment. Skip acts as
 * a back press.
 */
package com.weltadex.news.view.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.weltadex.news.R;
import com.weltadex.news.tools.AppSettings;
import com.weltadex.news.tools.FontUtils;
import com.weltadex.news.tools.SaveVoteAnswerTask;

/**
 * Vote with two choices: "Yes" and "no".
 */
public class Vote1Fragment extends Fragment implements View.OnClickListener {

    private Button yes, no;
    private CountDownTimer timer;
    private TextView countdown, skip;
    /**
     * End of the vote in epoch milliseconds from the "voteend" extra; the default 0 lies in the
     * past, so the first tick finishes the activity.
     */
    private long end;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Activity activity= getActivity();
        Intent intent = activity.getIntent();
        end = intent.getLongExtra("voteend", 0);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Activity activity= getActivity();
        Intent intent = activity.getIntent();
        View rootView = inflater.inflate(R.layout.vote1, container, false);

        // question
        rootView.findViewById(R.id.titleContainer).setBackgroundColor(AppSettings.backgroundColor);
        rootView.findViewById(R.id.question).setBackgroundColor(AppSettings.backgroundColor);
        TextView textView= FontUtils.findBoldTextView(rootView, R.id.question);
        textView.setText(intent.getStringExtra("question"));

        // title
        textView= FontUtils.findNormalTextView(rootView, R.id.title);

        // countdown
        countdown= FontUtils.findNormalTextView(rootView, R.id.countdown);

        // skip
        skip= FontUtils.findNormalTextView(rootView, R.id.skip);
        skip.setOnClickListener(this);

        // yes
        yes= rootView.findViewById(R.id.positiveButton);
        yes.setOnClickListener(this);
        textView= FontUtils.findNormalTextView(rootView, R.id.positiveAnswer);
        textView.setText(intent.getStringExtra("positiveAnswer"));

        // no
        no= rootView.findViewById(R.id.negativeButton);
        no.setOnClickListener(this);
        textView= FontUtils.findNormalTextView(rootView, R.id.negativeAnswer);
        textView.setText(intent.getStringExtra("negativeAnswer"));

        return rootView;
    }

    @Override
    public void onResume() {
        // The timer runs only between resume and pause; onPause cancels the instance created here.
        super.onResume();
        startTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        timer.cancel();
    }

    private void startTimer() {

        // A one-hour countdown that restarts itself on finish, so ticks continue as long as
        // needed; the shown time is computed from end, not from millisUntilFinished.
        timer= new CountDownTimer(3600*1000, 1000) {

            @SuppressLint("DefaultLocale")
            @Override
            public void onTick(long millisUntilFinished) {

                // Integer division truncates toward zero, so up to 999 ms after the end dt is
                // still 0 and "0" is shown; at -1500 ms dt is -1 and the activity finishes.
                long dt = (end - System.currentTimeMillis()) / 1000;

                if (dt >= 0) {
                    // For dt 3725 the string gets 1 hour, 2 minutes and 5 seconds.
                    String s = getResources().getString(R.string.vote_countdown, dt / 3600, (dt % 3600) / 60, dt % 60);
                    countdown.setText(s);
                }

                else // vote has ended
                    getActivity().finish();
            }

            @Override
            public void onFinish() {
                startTimer();
            }
        };
        timer.start();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.positiveButton:
            case R.id.positiveAnswer:
                // Yes is stored as "0" and no as "1".
                saveVoteAnswer("0");
                break;

            case R.id.negativeButton:
            case R.id.negativeAnswer:
                saveVoteAnswer("1");
                break;

            case R.id.skip:
                getActivity().onBackPressed();
                break;

            default:
        }
    }

    private void saveVoteAnswer (String voteAnswer) {

        // Slides in the next screen; before choosing it, the skipped-votes counter is reset and
        // the vote count increased.
        FragmentManager fragmentManager =  getFragmentManager();
        FragmentTransaction ft= fragmentManager.beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);

        Activity activity= getActivity();
        Intent intent= activity.getIntent();
        final String articleId = intent.getStringExtra("articleId");
        final AppSettings appSettings= new AppSettings(activity);
        appSettings.resetSkippedVotes();
        appSettings.incVotes();
        final String notify= appSettings.getNotify();

        // Without a notify setting, the answer is passed to Vote2Fragment under "answer".
        if (notify == null) {

            Fragment fragment = new Vote2Fragment();
            Bundle args= new Bundle();
            args.putString("answer", voteAnswer);

            fragment.setArguments(args);
            ft.replace(R.id.content, fragment).commit();
        }

        else { // notify on voteAnswer - use email and device token

            SaveVoteAnswerTask task = new SaveVoteAnswerTask(getActivity(), null);

            String email = null;
            String devicetoken = null;

            // Only "true" or "vote" attach the email and GCM registration id; any other value
            // submits the answer with both null.
            if (notify.equals ("true") || notify.equals ("vote")) {
                email = appSettings.getEmail();
                devicetoken = appSettings.getGcmRegistrationId();
            }

            // Task arguments in order: article id, answer, email, device token.
            task.execute(articleId, voteAnswer, email, devicetoken);
            ft.replace(R.id.content, new Vote3Fragment()).commit();
        }
    }
}
