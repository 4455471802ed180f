/*
 * Plays one video or audio URL passed in the intent extras, with a media controller that touch
 * toggles. Loading shows from onCreate until the player is prepared or fails. On error a dialog is
 * shown, and closing it ends the activity; completion of playback also ends it. onPause records
 * the position and onStart seeks back to it before starting, so playback resumes after the
 * activity returns to view.
 */
package com.lorsavia.android.RainBirdCatalog.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.MediaController;

import com.lorsavia.android.RainBirdCatalog.R;
import com.lorsavia.android.RainBirdCatalog.LorsaviaApplication;
import com.lorsavia.android.RainBirdCatalog.util.Tracker;
import com.lorsavia.android.RainBirdCatalog.widgets.LorsaviaVideoView;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

/**
 * A custom playback activity that plays video and audio media content.
 */
public class MediaPlayerActivity extends LorsaviaActivity {
  private static final String TAG = "MediaPlayerActivity";

  /**
   * Id of the managed dialog built in onCreateDialog.
   */
  private static final int DIALOG_ERROR = 1;

  private String mediaUrl;

  /**
   * Keys for the string extras that carry the media URL, title and page number.
   */
  public static final String EXTRA_URL = "URL";

  public static final String EXTRA_TITLE = "TITLE";

  public static final String EXTRA_PAGE = "PAGE";

  private String title;

  private String pageNumber;

  /**
   * Set from the current document's URL when there is one; otherwise it stays null.
   */
  private String entityName;

  private LorsaviaVideoView videoView;

  /**
   * Playback position in milliseconds. It is 0 on the first start and is updated by onPause.
   */
  private int savedPosition;

  /** {@inheritDoc} */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    Log.d(TAG, "onCreate");

    super.onCreate(savedInstanceState);
    setContentView(R.layout.mediaplayer);

    // The extras are read without a null check, so the intent must carry them, and the URL in
    // particular, since it is parsed below.
    Bundle extras = getIntent().getExtras();
    mediaUrl = extras.getString(EXTRA_URL);
    title = extras.getString(EXTRA_TITLE);
    pageNumber = extras.getString(EXTRA_PAGE);

    DocumentMetadata doc = ((LorsaviaApplication) this.getApplication()).getCurrentDocument();
    if (doc != null) {
      entityName = doc.getUrl();
    }

    setLoading(true);

    videoView = (LorsaviaVideoView) findViewById(R.id.surface);

    MediaController mediaController = new MediaController(this);
    mediaController.setAnchorView(videoView);

    videoView.setMediaController(mediaController);
    videoView.setVideoURI(Uri.parse(mediaUrl));

    savedPosition = 0;

    videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

      /** {@inheritDoc} */
      @Override
      public void onPrepared(MediaPlayer mp) {
        setLoading(false);

        videoView.invalidate();
      }
    });

    videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

      /** {@inheritDoc} */
      @Override
      public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.w(TAG, "Could not play media " + what + " " + extra);
        setLoading(false);

        // When offline, the general offline dialog replaces the video error dialog.
        if (!isOffline()) {
          showDialog(DIALOG_ERROR);
        } else {
          showOfflineDialog();
        }

        // Returning true marks the error as handled, so VideoView neither shows its own error
        // dialog nor calls the completion listener.
        return true;
      }
    });

    videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(MediaPlayer mp) {
        Log.d(TAG, "Video Completed");
        finish();
      }
    });
  }

  @Override
  public void onResponseReceived(WSBase payload, int id) {
  }

  @Override
  public void onResponseFailed(WSBase payload, int id) {
  }

  /** {@inheritDoc} */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {

    super.onConfigurationChanged(newConfig);

    if (videoView != null) {
      // refreshLayout runs 500 ms after the configuration change rather than at once.
      videoView.postDelayed(new Runnable() {

        @Override
        public void run() {
          videoView.refreshLayout();

        }
      }, 500);

    }
  }

  /** {@inheritDoc} */
  @Override
  protected void onStart() {
    super.onStart();

    Log.d(TAG, "onStart");
    videoView.requestFocus();
    // Seeks to the saved position, which is 0 on the first start, before playback starts.
    videoView.seekTo(savedPosition);
    videoView.start();

    // Tracked on every start, including each return from the background.
    Tracker.trackVideoPlay(this.getLorsaviaApplication().getCurrentDocument(), pageNumber, null, title, mediaUrl);
  }

  /** {@inheritDoc} */
  @Override
  protected void onPause() {
    super.onPause();

    savedPosition = videoView.getCurrentPosition();
    if (videoView != null) {
      videoView.pause();
    }
  }

  /** {@inheritDoc} */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    boolean handledBySuper = super.onTouchEvent(event);
    // A down event the video view did not handle toggles the controller. Any other event clears
    // the handled flag ready for the next touch.
    if (!videoView.isTouchHandled() && event.getAction() == MotionEvent.ACTION_DOWN) {
      videoView.toggleMediaController();
      handledBySuper = true;
    } else {
      videoView.setTouchHandled(false);
    }

    return handledBySuper;
  }

  /** {@inheritDoc} */
  @Override
  public Dialog onCreateDialog(int dialogId) {
    Dialog dialog;
    switch (dialogId) {
    case DIALOG_ERROR:

      // Both cancelling the dialog and pressing OK finish the activity.
      dialog = new AlertDialog.Builder(this).setTitle(R.string.video_not_working_title).setMessage(R.string.video_not_working_message)
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
          /** {@inheritDoc} */
          @Override
          public void onCancel(DialogInterface dialog) {
            MediaPlayerActivity.this.finish();
          }
        }).setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
          /** {@inheritDoc} */
          @Override
          public void onClick(DialogInterface dialog, int which) {
            MediaPlayerActivity.this.finish();
          }
        }).create();

      break;
    default:
      dialog = super.onCreateDialog(dialogId);
    }

    return dialog;
  }
}
