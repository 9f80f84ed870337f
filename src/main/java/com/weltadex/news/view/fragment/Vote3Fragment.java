/*
 * Final step of the vote flow: asks whether the user wants to share the poll. A positive answer
 * builds share texts from the tenant and opens a share chooser. Every click, whatever the answer,
 * then finishes the host activity.
 */
package com.weltadex.news.view.fragment;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.weltadex.news.R;
import com.weltadex.news.model.Tenant;
import com.weltadex.news.tools.Analytics;
import com.weltadex.news.tools.AppSettings;
import com.weltadex.news.tools.FontUtils;
import com.weltadex.news.tools.UiUtils;

public class Vote3Fragment extends Fragment implements View.OnClickListener {
    private Button yes;
    private Button no;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppSettings appSettings = new AppSettings(getActivity());
        Tenant tenant = appSettings.getTenant();

        View rootView = inflater.inflate(R.layout.vote3, container, false);

        TextView questionView = FontUtils.findBoldTextView(rootView, R.id.question);
        questionView.setBackgroundColor(AppSettings.backgroundColor);

        // Formal tenants get the formal invite wording; if that string resource is missing, the
        // text from the layout stays.
        if (tenant.isFormal()) {
            try {
                questionView.setText(R.string.vote_inviteFormal);
            }
//        Keep the default text if the formal invite string is missing
            catch (Resources.NotFoundException e) {
            }
        }
        yes  = rootView.findViewById(R.id.positiveButton);
        yes.setOnClickListener(this);
        FontUtils.findBoldTextView(rootView, R.id.positiveAnswer);

        no  = rootView.findViewById(R.id.negativeButton);
        no.setOnClickListener(this);
        FontUtils.findBoldTextView(rootView, R.id.negativeAnswer);

        return rootView;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Both the button and its label count as a positive answer.
        if (id == R.id.positiveButton || id == R.id.positiveAnswer) {
        AppSettings appSettings = new AppSettings(getActivity());
        Tenant tenant = appSettings.getTenant();

        Intent in = getActivity().getIntent();
        String articleId = in.getStringExtra("articleId");
        // Short link has the form share server + "/v/" + article id; for server S and article 42
        // it reads "S/v/42".
        String short_url = appSettings.getShareServer() + "/v/" + articleId;
        String question = in.getStringExtra("question");

        String subject = tenant.getVoteShareTitle(question, short_url);
        String text = tenant.getVoteShareText(question, short_url);
        String html = tenant.getVoteShareHtml(question, short_url);
        // The Twitter variant also gets a share endpoint with the country code as its query,
        // alongside the question and short link.
        String twitter = tenant.getVoteShareTwitter(appSettings.getShareServer() + "/share/t?" + appSettings.getCountryCode(), question, short_url);

        Analytics.getInstance().trackSharing("Undefined", "OK", Analytics.SHARETYPE.VOTE);
        UiUtils.startShareClient(
                getActivity(),
                getResources().getString(R.string.vote_share_chooser_title),
                subject,
                text,
                html,
                twitter,
                short_url);

        } else if (id == R.id.negativeButton || id == R.id.negativeAnswer) {
//            Nothing to do for a negative answer
        }

        // Runs for positive, negative and any other clicked view alike, closing the vote screen
        // once the share chooser has been started.
        getActivity().finish();
    }
}
