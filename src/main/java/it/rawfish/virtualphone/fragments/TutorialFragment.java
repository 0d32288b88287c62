/*
 * Tutorial page fragment: newInstance stores the text and image resource ids in the arguments, and
 * onCreateView inflates the page and applies them.
 */
package it.rawfish.virtualphone.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import it.rawfish.virtualphone.R;

/**
 * One tutorial page: a text and an image, both given as resource ids.
 */
public class TutorialFragment extends Fragment {

    public static final String ARG_TEXT_RES_ID = "arg_text_res_id";
    public static final String ARG_IMAGE_RES_ID = "arg_image_res_id";

    public static Fragment newInstance(int textResId, int imageResId) {
        TutorialFragment fragment = new TutorialFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TEXT_RES_ID, textResId);
        args.putInt(ARG_IMAGE_RES_ID, imageResId);
        // Arguments are restored when the system recreates the fragment, so the page rebuilds with
        // the same text and image.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_tutorial, container, false);

        ((TextView) view.findViewById(R.id.text_tutorial)).setText(getArguments().getInt(ARG_TEXT_RES_ID));
        ((ImageView) view.findViewById(R.id.image_tutorial)).setImageResource(getArguments().getInt(ARG_IMAGE_RES_ID));

        return view;
    }
}
