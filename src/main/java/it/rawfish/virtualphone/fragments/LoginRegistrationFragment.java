/*
 * Login screen that takes a phone number, asks the backend which endpoint serves it, and then
 * sends the user on to number activation or to registration. onCreateView fills the field with the
 * number saved in Preferenze and routes both buttons and the click-here text to onClick. onClick
 * sends both buttons to GetEndPoint, which hides the keyboard. It then either shows an error
 * dialog for an empty number or queues a Volley GET. The response handler saves the endpoint and
 * number to Preferenze, calls IAFYBackend.instance, and then calls back into the host activity, so
 * the fragment must be hosted by a LoginActivity.
 */
package it.rawfish.virtualphone.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import it.rawfish.virtualphone.Global;
import it.rawfish.virtualphone.MySingleton;
import it.rawfish.virtualphone.Preferenze;
import it.rawfish.virtualphone.R;
import it.rawfish.virtualphone.activities.LoginActivity;
import it.rawfish.virtualphone.api.IAFYBackend;

import org.json.JSONObject;

public class LoginRegistrationFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = LoginRegistrationFragment.class.getSimpleName();

    private EditText telefono;
    private View mButtonLogin;
    private View mButtonRegistration;
    private TextView mTextClickHere;
    private TextView mTextTermsAndConditions;
    private ProgressBar loading;
    Preferenze mPref;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_or_registration, container, false);

        mPref = new Preferenze(getActivity());
        mTextClickHere = (TextView) view.findViewById(R.id.text_click_here);
        mTextTermsAndConditions = (TextView) view.findViewById(R.id.text_terms_and_conditions);
        telefono = (EditText) view.findViewById(R.id.edit_telefono);
        loading = (ProgressBar) view.findViewById(R.id.progress);
        // Fills the field with the number saved by the last successful lookup, written under the
        // same "Telefono" label in the response handler.
        telefono.setText(mPref.getStringByLabel("Telefono"));

        mButtonLogin = view.findViewById(R.id.button_login);
        mButtonRegistration = view.findViewById(R.id.button_registration);

        mButtonLogin.setOnClickListener(this);
        mButtonRegistration.setOnClickListener(this);
        mTextClickHere.setOnClickListener(this);
        // Html.fromHtml turns the markup in the string resource into spans; the LinkMovementMethod
        // set next is what makes links in it respond to taps.
        mTextTermsAndConditions.setText(Html.fromHtml(getString(R.string.text_accept_terms_and_conditions)));
        mTextTermsAndConditions.setMovementMethod(LinkMovementMethod.getInstance());

        return view;
    }


    @Override
    public void onClick(View v) {
        LoginActivity loginActivity = ((LoginActivity)getActivity());
        // Returns at once while the fragment is detached, so no navigation runs without an
        // activity.
        if(loginActivity == null) return;
        if(v == mTextClickHere) {
            loginActivity.openVerifyActivity();
         }else if (v == mButtonLogin || v == mButtonRegistration) {
            // Login and registration share one path: the server's answer, not the button pressed,
            // decides which screen follows.
            GetEndPoint(loginActivity, v);
        }
    }

    private void GetEndPoint(final LoginActivity loginActivity, final View v) {
        InputMethodManager inputManager = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // Uses the window token of the tapped view, so the keyboard is hidden before any request
        // or dialog appears.
        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        // Only an exactly empty field is rejected; a number made only of spaces is still sent.
        if(!telefono.getText().toString().equals("")) {
            loading.setVisibility(View.VISIBLE);
            // Uri.encode escapes the typed number, so characters such as + or spaces do not break
            // the URL built on URL_GETENDPOINT.
            String URL = Global.URL_GETENDPOINT + Uri.encode(telefono.getText().toString());
            JsonObjectRequest jsArrayRequest = new JsonObjectRequest
                    (Request.Method.GET, URL, null, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // The screen was left before the answer came: there is nothing to show it on
                            if (getActivity() == null) return;
                            try {
                                Log.i("JSON GET_ENDPOINT", response.toString());
                                // Expects a "result" object with string fields "message" and
                                // "endPoint"; a missing key throws JSONException, and the catch
                                // below then hides the spinner and shows the error.
                                JSONObject jsonResponse = response.getJSONObject("result");
                                String mMessage = jsonResponse.getString("message");
                                String mEndPoint = jsonResponse.getString("endPoint");

                                Log.i("JSON endPoint", mEndPoint);
                                Log.i("JSON telefono", telefono.getText().toString());


                                // These writes come before the IAFYBackend.instance call, so the
                                // new endpoint and number are already in Preferenze when that call
                                // runs.
                                mPref.putStringByLabel("EndPointGive", mEndPoint);
                                mPref.putStringByLabel("Telefono", telefono.getText().toString());
                                mPref.putStringByLabel("FirstTime", "OK");
                                mPref.putStringByLabel("IafyNewUpdate", "OK");

                                Log.i("JSON GetPoint", mPref.getStringByLabel("EndPointGive"));
                                IAFYBackend.instance(getActivity(), true);



                                // Only a message of exactly "OK" leads to activating an existing
                                // number; any other text leads to registration.
                                if (mMessage.equals("OK")) {
                                    loginActivity.toActivateNumberLogin();
                                } else {
                                    loginActivity.switchToRegistrationActivity();
                                }
                                loading.setVisibility(View.GONE);
                            } catch (Throwable t) {
                                loading.setVisibility(View.GONE);
                                Toast.makeText(getActivity(), "Errore: " + t.toString(), Toast.LENGTH_LONG).show();
                                Log.d("test", t.toString());
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // When the fragment has already left its activity, no toast is shown
                            // and the spinner is left as it is.
                            if (getActivity() == null) return;
                            Toast.makeText(getActivity(), "Errore: " + error.toString(), Toast.LENGTH_LONG).show();
                            Log.d("test", error.toString());
                            loading.setVisibility(View.GONE);
                        }
                    }
            );

            // Access the RequestQueue through your singleton class.
            MySingleton.getInstance(getActivity()).addToRequestQueue(jsArrayRequest);

        }else{
            // With an empty number no request is sent; the dialog's OK button only dismisses it.
            new AlertDialog.Builder(getActivity())
                    .setTitle(getActivity().getString(R.string.toast_request_generic_error))
                    .setMessage(R.string.iafy_tutorial_login_error)
                    .setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {}
                    }).show();
        }

    }
}
