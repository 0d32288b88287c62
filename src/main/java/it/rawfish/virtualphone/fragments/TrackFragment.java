/*
 * Shows a track's name, duration, date and time with three buttons. It pulls the data from the
 * host activity through TrackFragmentCallbacks and sends each button press back to it. On attach
 * it hands itself to the host through onFragmentAvailable, so the host can push new values later.
 * It also pulls fresh values in update on every resume. A host that does not implement the
 * interface gets no calls, and the text stays unset.
 */
package it.rawfish.virtualphone.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import it.rawfish.virtualphone.R;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public class TrackFragment extends Fragment implements View.OnClickListener {

  /**
   * Prints minutes and seconds as two digits each, joined by a colon, with zeros kept, so 75
   * seconds prints as 01:15.
   */
  private static PeriodFormatter minutesAndSeconds = new PeriodFormatterBuilder()
    .printZeroAlways()
    .minimumPrintedDigits(2)
    .appendMinutes()
    .appendSeparator(":")
    .appendSeconds()
    .toFormatter();

  private View mButtonEditMessage, mButtonNewRecording, mButtonPickFromLibrary;

  private TextView mTextTrackNameDuration;
  private TextView mTextTrackDate;

  public interface TrackFragmentCallbacks {
    void onEditMessageButton();
    void onNewRecordingButton();
    void onPickAudioButton();
    /**
     * Gives the host this fragment so it can call update or setTrackInfo when the track changes.
     */
    void onFragmentAvailable(TrackFragment fragment);

    String getTrackName();
    int getTrackDuration();
    DateTime getTrackDate();
  }

  public TrackFragment() {
    //required empty constructor
  }

  /**
   * Use this factory method to create a new instance of
   * this fragment.
   *
   * @return A new instance of fragment TrackFragment.
   */
  public static TrackFragment newInstance() {
    return new TrackFragment();
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.fragment_track, container, false);

    mButtonEditMessage = view.findViewById(R.id.button_edit_message);
    mButtonNewRecording = view.findViewById(R.id.button_new_recording);
    mButtonPickFromLibrary = view.findViewById(R.id.button_pick_from_library);

    mTextTrackNameDuration = (TextView) view.findViewById(R.id.text_track_name_duration);
    mTextTrackDate = (TextView) view.findViewById(R.id.text_track_date);

    mButtonEditMessage.setOnClickListener(this);
    mButtonNewRecording.setOnClickListener(this);
    mButtonPickFromLibrary.setOnClickListener(this);

    return view;
  }

  @Override public void onResume() {
    super.onResume();
    update();
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    if (activity instanceof TrackFragmentCallbacks) {

      ((TrackFragmentCallbacks) activity).onFragmentAvailable(this);
      // On a new instance the views do not exist yet at this point, so setTrackInfo does nothing
      // and onResume fills them in.
      update();
    }
  }

  public void update() {

    // Pulls values only from a host that implements the callbacks.
    if (getActivity() == null || !(getActivity() instanceof TrackFragmentCallbacks)) return;

    TrackFragmentCallbacks callbacks = (TrackFragmentCallbacks) getActivity();
    setTrackInfo(callbacks.getTrackName(), callbacks.getTrackDuration(), callbacks.getTrackDate());
  }

  public void setTrackInfo(String trackName, int trackDuration, DateTime trackDate) {

    // Does nothing before onCreateView has set the views, so earlier calls are simply dropped.
    if (mTextTrackNameDuration != null) {

      // An empty or null name shows as dashes. A null date leaves the date and time parts empty,
      // and otherwise both use the locale's short styles.
      String name = TextUtils.isEmpty(trackName) ? "-----" : trackName;
      String nameDuration, date = trackDate == null ? "" : trackDate.toString(DateTimeFormat.shortDate());
      String time = trackDate == null ? "" : trackDate.toString(DateTimeFormat.shortTime());

      // trackDuration is in seconds and is turned into milliseconds for the Duration.
      Duration duration = new Duration(trackDuration * 1000);
      nameDuration = String.format(getString(R.string.text_registration_duration), name, minutesAndSeconds.print(duration.toPeriod()));

      mTextTrackNameDuration.setText(nameDuration);
      mTextTrackDate.setText(String.format(getString(R.string.text_registration_time), date, time));
    }
  }

  @Override public void onClick(View v) {

    // Each button is matched by identity, and its press is passed on only when the host implements
    // the callbacks.
    if (mButtonNewRecording == v) {

      if (getActivity() instanceof TrackFragmentCallbacks) {
        ((TrackFragmentCallbacks) getActivity()).onNewRecordingButton();
      }
    }

    else if (mButtonEditMessage == v) {

      if (getActivity() instanceof TrackFragmentCallbacks) {
        ((TrackFragmentCallbacks) getActivity()).onEditMessageButton();
      }
    }

    else if (mButtonPickFromLibrary == v) {

      if (getActivity() instanceof TrackFragmentCallbacks) {
        ((TrackFragmentCallbacks) getActivity()).onPickAudioButton();
      }
    }
  }
}
