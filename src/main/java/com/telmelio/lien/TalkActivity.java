/*
 * Shows one conversation as a chat list and lets the user add comments, pictures, calls and date
 * sections as saved Content rows, then edit, time-stamp or delete them through per-item menus.
 * onCreate must run first: it loads the Talk from the intent and builds the adapter and views that
 * every other handler uses. Three background loops (automate, playback and bot) share talkMode,
 * currentContentPosition, contentList and botEnabled with the UI thread. Each loop stops itself
 * once its flag changes, and it posts list changes back through the main-thread handler. Most
 * actions are refused while a loop other than the bot is running, or while the list is waiting for
 * a capture start point.
 */
package com.telmelio.lien;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;

import com.telmelio.imageutil.BitmapUtility;
import com.telmelio.imageutil.CapturableListView;
import com.telmelio.imageutil.CaptureConfig;
import com.telmelio.lien.Adapter.TalkAdapter;
import com.telmelio.lien.Model.Call;
import com.telmelio.lien.Model.Comment;
import com.telmelio.lien.Model.Content;
import com.telmelio.lien.Model.InteractionMediator;
import com.telmelio.lien.Model.Picture;
import com.telmelio.lien.Model.Section;
import com.telmelio.lien.Model.Talk;
import com.telmelio.lien.Model.User;
import com.telmelio.lien.Widget.ChangeTargetButton;
import com.telmelio.util.RuntimePermissionUtils;
import com.telmelio.util.SingleInvoker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.apache.commons.lang3.StringUtils;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

public class TalkActivity extends AppCompatActivity {
    /**
     * Intent extra key under which onShowConfig passes the talk config's id to TalkConfigActivity.
     */
    public static final String CONFIG_ID = "com.telmelio.lien.TalkActivity.CONFIG_ID";
    /**
     * Sequence id for the first-run tour; because the sequence is keyed, the showcase library
     * shows it only the first time for this key, unlike the unkeyed replay in onShowCase.
     */
    public static final String TALK_ACTIVITY_SHOW_CASE = "TALK_ACTIVITY_SHOW_CASE";
    /**
     * Request code handed to requestPermissions when storage permission is missing in onCapture.
     */
    private final int REQUEST_CODE = 1234; // 任意


    /**
     * Mode constants for talkMode: normal editing, automate (reveal the other side's items on a
     * timer and wait for the user to send their own), and playback (reveal everything on a timer).
     */
    private static final int MODE_NORMALIZE = 0;
    private static final int MODE_AUTOMATE = 1;
    private static final int MODE_PLAYBACK = 2;
    /**
     * Read by the automate, playback and bot threads on every pass; setting it back to
     * MODE_NORMALIZE is how onAutomate, onPlayBack and onPause end the timed loops.
     */
    private volatile int talkMode = MODE_NORMALIZE;

    /**
     * Request codes that tell onActivityResult whether the picked image becomes a new picture item
     * or replaces the image of the item stored in modifyContentId.
     */
    private static final int RESULT_PICK_IMAGE_FILE = 1001;
    private static final int RESULT_PICK_CHANGE_IMAGE_FILE = 1002;

    /**
     * Created during construction on the main thread, so runnables posted from background loops
     * run on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * In automate mode each switch wraps one UI change, either hiding the send button or showing
     * it with a prefilled comment; singleInvoke fires it, off() re-arms it, and onComment checks
     * isInvoked before accepting a send.
     */
    private SingleInvoker sendVisibleSwitch = new SingleInvoker(handler);
    private SingleInvoker commentVisibleSwitch = new SingleInvoker(handler);
    /**
     * Index into contentList of the next item that automate or playback will reveal; it is
     * advanced both by the loop thread and by onComment.
     */
    private volatile int currentContentPosition = 0;

    private Talk talk;
    /**
     * Starts as the talk's stored contents; automate and playback replace it with the adapter's
     * current list before clearing the adapter, so the full sequence stays available while the
     * screen is rebuilt one item at a time.
     */
    private List<Content> contentList;
    private TalkAdapter talkAdapter;

    private LinearLayout talkContainer;
    private EditText editComment;
    private ChangeTargetButton targetButton;
    private ImageButton pictureButton;
    private CapturableListView listView;
    /**
     * Keeps the bot loop alive; onPause clears it so the thread returns, and it also prevents
     * onBot from starting a second thread.
     */
    private volatile boolean botEnabled = false;
    private InteractionMediator interactionMediator = new InteractionMediator();
    /**
     * Set from the talk config when the bot starts, to choose whether the loop asks the mediator
     * for replies, spontaneous messages, or both.
     */
    private boolean responseEnabled = false;
    private boolean spontaneousEnabled = false;

    /**
     * Uri of the last picked image; cleared before each picker result is handled.
     */
    private Uri uri;
    private ImageButton sendButton;
    /**
     * Id of the picture item whose image is being replaced; set when the picker is launched from
     * the item menu, then read and cleared in onActivityResult.
     */
    private Long modifyContentId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_talk);

        // The partner user's id comes from the launching intent, defaulting to 0 when absent;
        // everything below reads talk.user, so a Talk must exist for that user.
        long userId = getIntent().getLongExtra("com.telmelio.Lien.MainActivity.TALK_TARGET", 0L);
        talk = Talk.findByUserForeignKey(userId);


        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar title is the partner's name.
        toolbar.setTitle(talk.user.name);


        setSupportActionBar(toolbar);

        editComment = findViewById(R.id.comment);
        targetButton = findViewById(R.id.target_button);
        targetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cycles the send direction; elsewhere target 0 means no direction chosen, 1 posts
                // as the role-0 user and 2 posts as the talk's partner.
                targetButton.changeTarget();
            }
        });
        sendButton = findViewById(R.id.send_button);



        listView = findViewById(R.id.list_view);

        // The adapter gets the stored contents, the talk and the partner's icon at 100 by 100; the
        // list is then scrolled to its last row so the newest item is visible.
        talkAdapter = new TalkAdapter(this);
        contentList = this.talk.contents();
        talkAdapter.setList(contentList);
        talkAdapter.setTalk(this.talk);
        talkAdapter.setTalkUserImage(talk.user, 100, 100);
        listView.setAdapter(talkAdapter);
        listView.setSelection(listView.getCount() - 1);

        // 項目タップで編集メニューを表示する
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped item decides which menu opens: a comment, a picture or a call gets a
                // popup menu, while a section gets a date picker instead; the checks run in that
                // order.
                final Content content = (Content) talkAdapter.getItem(position);


                PopupMenu popup = new PopupMenu(TalkActivity.this, view);
                MenuInflater inflater = popup.getMenuInflater();

                if (content.hasComment()) {
                    inflater.inflate(R.menu.menu_config_comment, popup.getMenu());
                    // The look and no_look items stay only for items written by the role-0 user,
                    // so only those can have their looked flag toggled.
                    if(content.user.role != User.ROLE_TYPE_OWN) {
                        popup.getMenu().removeItem(R.id.look);
                        popup.getMenu().removeItem(R.id.no_look);
                    }

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(final MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.edit_comment:
                                    final AlertDialog.Builder dialog = new AlertDialog.Builder(TalkActivity.this);
                                    final LayoutInflater inflater = getLayoutInflater();
                                    final View dialogView = inflater.inflate(R.layout.dialog_modify_comment_view, null);
                                    final EditText commentBody = dialogView.findViewById(R.id.modify_comment);
                                    // The edit dialog starts with the current comment text.
                                    commentBody.setText(content.comment().body);

                                    dialog.setView(dialogView)
                                            .setMessage("コメント編集")
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    String body = commentBody.getText().toString();

                                                    // A blank edit is refused with a toast; the dialog
                                                    // still closes, so the old text is kept.
                                                    if (StringUtils.isBlank(body)) {
                                                        Toast.makeText(TalkActivity.this, "内容がありません", Toast.LENGTH_SHORT).show();
                                                        return;
                                                    }

                                                    // The comment row is changed and saved in place, and
                                                    // the adapter is refreshed to show the new text.
                                                    Comment c = content.comment();
                                                    c.body = body;
                                                    c.save();

                                                    talkAdapter.refresh();
                                                }
                                            })
                                            .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // do nothing
                                                }
                                            });

                                    dialog.show();

                                    break;

                                case R.id.look:

                                    // looked is set to 1 for look and to 0 for no_look, saved, and
                                    // the list refreshed so the row redraws with the new state.
                                    content.looked = 1;
                                    content.save();
                                    talkAdapter.refresh();
                                    break;

                                case R.id.no_look:

                                    content.looked = 0;
                                    content.save();
                                    talkAdapter.refresh();
                                    break;

                                case R.id.delete_comment:
                                    // Deleting the content row and refreshing removes the item
                                    // from the list.
                                    content.delete();
                                    talkAdapter.refresh();
                                    break;

                                case R.id.time:

                                    // The 24-hour time picker opens at 00:00; the chosen time is
                                    // zero-padded into HH:MM, so hour 9 and minute 5 give "09:05",
                                    // the same shape as the HH:mm stamp given to new items.
                                    new TimePickerDialog(TalkActivity.this, new TimePickerDialog.OnTimeSetListener() {
                                        @Override
                                        public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                                            content.created = String.format("%02d", hour) + ":" + String.format("%02d", minute);
                                            content.save();

                                            // Only a redraw is requested here, unlike the refresh
                                            // used by the other menu actions.
                                            talkAdapter.notifyDataSetChanged();
                                        }
                                    }, 0, 0, true).show();
                                    break;
                            }
                            return false;
                        }
                    });

                    popup.show();
                } else if (content.hasPicture()) {
                    // Picture items get their own menu; the role check below works as it does for
                    // comments.
                    inflater.inflate(R.menu.menu_config_picture, popup.getMenu());
                    if(content.user.role != User.ROLE_TYPE_OWN) {
                        popup.getMenu().removeItem(R.id.look);
                        popup.getMenu().removeItem(R.id.no_look);

                    }

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(final MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.select_picture:
                                    // Below API 19 the generic GET_CONTENT picker is used; from 19
                                    // on, OPEN_DOCUMENT with CATEGORY_OPENABLE asks only for
                                    // documents whose stream can be opened.
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                        intent.setType("image/*");
                                        startActivityForResult(intent, RESULT_PICK_CHANGE_IMAGE_FILE);
                                    } else {
                                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                                        intent.setType("image/*");
                                        startActivityForResult(intent, RESULT_PICK_CHANGE_IMAGE_FILE);
                                    }

                                    // The list row id from onItemClick is stored and later given
                                    // to Content.load, so the adapter's item ids must be Content
                                    // ids for the replacement to reach the right item.
                                    modifyContentId = id;
                                    break;

                                case R.id.look:

                                    content.looked = 1;
                                    content.save();
                                    talkAdapter.refresh();
                                    break;

                                case R.id.no_look:

                                    content.looked = 0;
                                    content.save();
                                    talkAdapter.refresh();
                                    break;

                                case R.id.delete_picture:
                                    content.delete();
                                    talkAdapter.refresh();
                                    break;

                                case R.id.time:

                                    new TimePickerDialog(TalkActivity.this, new TimePickerDialog.OnTimeSetListener() {
                                        @Override
                                        public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                                            content.created = String.format("%02d", hour) + ":" + String.format("%02d", minute);
                                            content.save();

                                            talkAdapter.notifyDataSetChanged();
                                        }
                                    }, 0, 0, true).show();
                                    break;
                            }
                            return false;
                        }
                    });

                    popup.show();
                } else if (content.hasCall()) {
                    // Call items get a menu whose edit entry changes the displayed call length
                    // text instead of a comment body.
                    inflater.inflate(R.menu.menu_config_call, popup.getMenu());
                    if(content.user.role != User.ROLE_TYPE_OWN) {
                        popup.getMenu().removeItem(R.id.look);
                        popup.getMenu().removeItem(R.id.no_look);

                    }

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(final MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.edit_time:
                                    final AlertDialog.Builder dialog = new AlertDialog.Builder(TalkActivity.this);
                                    final LayoutInflater inflater = getLayoutInflater();
                                    final View dialogView = inflater.inflate(R.layout.dialog_modify_call_view, null);
                                    final EditText callTime = dialogView.findViewById(R.id.modify_call_time);
                                    // The dialog starts with the stored call time text, which
                                    // onCall initially sets to "5:00".
                                    callTime.setText(content.call().callTime);

                                    dialog.setView(dialogView)
                                            .setMessage("コメント編集")
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    String text = callTime.getText().toString();

                                                    // A blank call time is refused in the same way as a
                                                    // blank comment.
                                                    if (StringUtils.isBlank(text)) {
                                                        Toast.makeText(TalkActivity.this, "内容がありません", Toast.LENGTH_SHORT).show();
                                                        return;
                                                    }

                                                    Call c = content.call();
                                                    c.callTime = text;
                                                    c.save();

                                                    talkAdapter.refresh();
                                                }
                                            })
                                            .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // do nothing
                                                }
                                            });

                                    dialog.show();

                                    break;

                                case R.id.look:

                                    content.looked = 1;
                                    content.save();
                                    talkAdapter.refresh();
                                    break;

                                case R.id.no_look:

                                    content.looked = 0;
                                    content.save();
                                    talkAdapter.refresh();
                                    break;

                                case R.id.delete_call:
                                    content.delete();
                                    talkAdapter.refresh();
                                    break;

                                case R.id.time:

                                    new TimePickerDialog(TalkActivity.this, new TimePickerDialog.OnTimeSetListener() {
                                        @Override
                                        public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                                            content.created = String.format("%02d", hour) + ":" + String.format("%02d", minute);
                                            content.save();

                                            talkAdapter.notifyDataSetChanged();
                                        }
                                    }, 0, 0, true).show();
                                    break;
                            }
                            return false;
                        }
                    });

                    popup.show();
                } else if (content.hasSection()) {
                    // Section items open a date picker that starts on today's date; setting a date
                    // saves it, the negative button deletes the section and the neutral button
                    // does nothing.
                    final Calendar calendar = Calendar.getInstance();
                    int year = calendar.get(Calendar.YEAR);
                    int month = calendar.get(Calendar.MONTH);
                    int day = calendar.get(Calendar.DAY_OF_MONTH);

                    final DatePickerDialog datePickerDialog = new DatePickerDialog(
                            TalkActivity.this,
                            new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                    // On API 16 through 19 the set-listener is ignored when the
                                    // picker view is not on screen, so only a date chosen while
                                    // the dialog is showing is saved.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                                        if (!view.isShown()) {
                                            return;
                                        }
                                    }

                                    Calendar calendar = Calendar.getInstance();
                                    // monthOfYear from the picker is zero-based, the same as
                                    // Calendar's month field, so it is passed through unchanged.
                                    calendar.set(year, monthOfYear, dayOfMonth);
                                    Section section = content.section();
                                    section.date = calendar.getTime();
                                    section.save();

                                    talkAdapter.refresh();
                                }
                            }, year, month, day
                    );

                    // The dialog's negative button is used for delete: it removes the section item
                    // and refreshes the list.
                    datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "削除", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            content.delete();
                            talkAdapter.refresh();
                        }
                    });

                    datePickerDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "キャンセル", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // nop
                        }
                    });

                    datePickerDialog.show();
                }
            }
        });

        talkContainer = findViewById(R.id.talk_container);
        pictureButton = findViewById(R.id.picture);

        // ボット機能が有効なら開始する
        if (talk.talkConfig().bot_enable) {
            // Starts the bot thread at once when bot replies are enabled; onResume calls onBot
            // again, but the botEnabled guard stops a second thread from starting.
            onBot(null);

        }

        // Runs the one-time guided tour after all target views are found.
        firstShowCase();

    }




    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_activity_talk, menu);
        // Adds the talk menu items before the default handling.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each toolbar item calls the same handler as its on-screen button, passing a null view,
        // which these handlers never read.
        switch (item.getItemId()) {
            case R.id.call:
                onCall(null);
                return true;
            case R.id.section:
                onSection(null);
                return true;
            case R.id.automate:
                onAutomate(null);
                return true;
            case R.id.playback:
                onPlayBack(null);
                return true;
            case R.id.showcase_button:
                onShowCase(null);
                return true;
            case R.id.config_button:
                onShowConfig(null);
                return true;
            case R.id.capture_button:
                onCapture(null);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the four-step tour once per install: comment box, direction button, send button, then
     * picture button, each dismissed by a touch, after a 1000 ms delay.
     */
    public void firstShowCase() {
        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this, TALK_ACTIVITY_SHOW_CASE);
        ShowcaseConfig config = new ShowcaseConfig();
        config.setDelay(1000);
        sequence.setConfig(config);

        sequence.addSequenceItem(new MaterialShowcaseView.Builder(this)
                .setTarget(editComment)
                .setContentText("まずはコメントを書きましょう")
                .setDismissOnTouch(true)
                .build());

        sequence.addSequenceItem(new MaterialShowcaseView.Builder(this)
                .setTarget(targetButton)
                .setContentText("このボタンをタップすると矢印に変化します。矢印が右向きなら自分でコメントできます。矢印が左向きなら相手でコメントできます")
                .setDismissOnTouch(true)
                .build());

        sequence.addSequenceItem(new MaterialShowcaseView.Builder(this)
                .setTarget(sendButton)
                .setContentText("コメント、矢印の向きが決まったら紙飛行機ボタンをタップしてコメントしましょう。")
                .setDismissOnTouch(true)
                .build());

        sequence.addSequenceItem(new MaterialShowcaseView.Builder(this)
                .setTarget(pictureButton)
                .setContentText("画像を貼り付ける事も出来ます")
                .setDismissOnTouch(true)
                .build());

        sequence.start();
    }

    /**
     * Replays the same tour on demand with an unkeyed sequence, so it shows every time; it is
     * refused while a capture is pending or a timed mode is running.
     */
    public void onShowCase(View v) {
        if(listView.isPrepare()) {
            Toast.makeText(this, "スクリーンショット時はこの機能は使えませんこの機能を使うにはスクリーンショットモードを解除してください", Toast.LENGTH_LONG).show();
            return;
        }

        if(talkMode != MODE_NORMALIZE) {
            Toast.makeText(this, "オート時はこの機能は使えませんこの機能を使うには一度左上のアイコンをタップしてオードを解除してください", Toast.LENGTH_LONG).show();
            return;
        }

        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this);
        ShowcaseConfig config = new ShowcaseConfig();
        config.setDelay(500);
        sequence.setConfig(config);

        sequence.addSequenceItem(new MaterialShowcaseView.Builder(this)
                .setTarget(editComment)
                .setContentText("まずはコメントを書きましょう")
                .setDismissOnTouch(true)
                .build());

        sequence.addSequenceItem(new MaterialShowcaseView.Builder(this)
                .setTarget(targetButton)
                .setContentText("このボタンをタップすると矢印に変化します。矢印が右向きなら自分でコメントできます。矢印が左向きなら相手でコメントできます")
                .setDismissOnTouch(true)
                .build());

        sequence.addSequenceItem(new MaterialShowcaseView.Builder(this)
                .setTarget(sendButton)
                .setContentText("コメント、矢印の向きが決まったら紙飛行機ボタンをタップしてコメントしましょう。")
                .setDismissOnTouch(true)
                .build());

        sequence.addSequenceItem(new MaterialShowcaseView.Builder(this)
                .setTarget(pictureButton)
                .setContentText("画像を貼り付ける事も出来ます")
                .setDismissOnTouch(true)
                .build());

        sequence.start();
    }

    /**
     * Saves the conversation as an image by handing a CaptureConfig to the list, which then waits
     * for the user to tap where saving starts.
     */
    public void onCapture(View v) {
            if(talkMode != MODE_NORMALIZE) {
                Toast.makeText(this, "オート時はこの機能は使えませんこの機能を使うには一度左上のアイコンをタップしてオードを解除してください", Toast.LENGTH_LONG).show();
                return;
        }

        // On API 23 and up, missing storage permission either shows the rationale dialog or
        // requests it, and the method returns, so the user must tap capture again after granting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!RuntimePermissionUtils.hasSelfPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                if (RuntimePermissionUtils.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    RuntimePermissionUtils.showAlertDialog(getFragmentManager(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                } else {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
                }
                return;
            }
        }

        // A capture already waiting for its start tap is cancelled before the new quality choice
        // is offered.
        if(listView.isPrepare()) {
            listView.cancel();
        }

        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("トークのスクリーンショットの保存")
                .setMessage("このトークのコメントを範囲指定して保存できます。\n\nコメント数が多かったりスマホのスペックが低かったりするとクラッシュするかもしれないけど保存しますか？\n")
                .setPositiveButton("はい（低画質）", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // An empty list aborts with a toast.
                        if(talkAdapter.getCount() ==0) {
                            Toast.makeText(TalkActivity.this, "内容がなかったので処理を中断しました", Toast.LENGTH_LONG).show();
                            return;
                        }

                        // Low quality allows at most 300 items and scales to width 500; the
                        // high-quality button below allows at most 200 at width 1000.
                        if (talkAdapter.getCount() > 300) {
                            Toast.makeText(TalkActivity.this, "内容が多すぎてクラッシュしそうだったので処理を中断しました", Toast.LENGTH_LONG).show();
                            return;
                        }

                        Toast.makeText(TalkActivity.this, "保存を開始する位置をタップしてください", Toast.LENGTH_LONG).show();

                        Date date = new Date();
                        // The saved image's name is the partner's name, an underscore, and the
                        // current time formatted as yyyy_MM_dd_HH_mm_ss, inside the "Lie" folder
                        // argument.
                        SimpleDateFormat format = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
                        String dateString = format.format(date);

                        // The header bitmap is decoded from a drawable at 280 by 80 and placed
                        // above the captured rows on a fixed background color.
                        CaptureConfig config = new CaptureConfig.Builder("Lie", talk.user.name + "_" + dateString)
                                .setBackgroundColor("#5d9bd1")
                                .setScaleWidth(500)
                                .setHeader(BitmapUtility.decodeResource(TalkActivity.this, R.drawable.header_400, 280, 80))
                                .build();

                        // After prepare, listView.isPrepare() is true, and the other handlers
                        // refuse to run until the capture finishes or is cancelled.
                        listView.prepare(config);
                    }
                })
                .setNegativeButton("はい（高画質）", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(talkAdapter.getCount() ==0) {
                            Toast.makeText(TalkActivity.this, "内容がなかったので処理を中断しました", Toast.LENGTH_LONG).show();
                            return;
                        }

                        if (talkAdapter.getCount() > 200) {
                            Toast.makeText(TalkActivity.this, "内容が多すぎてクラッシュしそうだったので処理を中断しました", Toast.LENGTH_LONG).show();
                            return;
                        }

                        Toast.makeText(TalkActivity.this, "保存を開始する位置をタップしてください", Toast.LENGTH_LONG).show();

                        Date date = new Date();
                        SimpleDateFormat format = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
                        String dateString = format.format(date);

                        CaptureConfig config = new CaptureConfig.Builder("Lie", talk.user.name + "_" + dateString)
                                .setBackgroundColor("#5d9bd1")
                                .setScaleWidth(1000)
                                .setHeader(BitmapUtility.decodeResource(TalkActivity.this, R.drawable.header_400, 280, 80))
                                .build();

                        listView.prepare(config);
                    }
                })
                .setNeutralButton("いいえ", null)
                .show();
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // The background image is applied here instead of in onCreate because the container only
        // has a real width once it is laid out and focused; the image is requested at that width.
        if (talk.talkConfig().hasBackgroundImage(this)) {
            int width = talkContainer.getWidth();

            Bitmap image = talk.talkConfig().getBackgroundImage(this, width, 0);
            final BitmapDrawable background = new BitmapDrawable(getResources(), image);
            // setBackground exists from API 16; older versions use setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                talkContainer.setBackground(background);
            } else {
                talkContainer.setBackgroundDrawable(background);
            }
        }
    }

    @Override
    protected void onResume() {

        super.onResume();
        // The config cache is cleared first, so the bot check, the refresh, the background check
        // below and later calls read settings that TalkConfigActivity may have changed.
        talk.clearTalkConfigCache();

        // The bot thread is restarted on return because onPause cleared botEnabled; either config
        // flag is enough to start it.
        if(talk.talkConfig().bot_enable || talk.talkConfig().spontaneous_enable) {
            onBot(null);
        }

        talkAdapter.refresh();

        // defaultの色に戻す
        if (!talk.talkConfig().hasBackgroundImage(this)) {
            // Without a background image the container goes back to the default color; API 23 and
            // up read it with the theme-aware getColor, older versions parse a literal color.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                talkContainer.setBackgroundColor(getResources().getColor(R.color.defaultTalkBackground, getTheme()));
            } else {
                talkContainer.setBackgroundColor(Color.parseColor("#5d9bd1"));
            }
        }
    }


    /**
     * Opens the talk settings screen for this talk's config id; it is blocked in timed modes and
     * during capture.
     */
    public void onShowConfig(View view) {
        if(talkMode != MODE_NORMALIZE) {
            Toast.makeText(this, "オート時はこの機能は使えませんこの機能を使うには一度左上のアイコンをタップしてオードを解除してください", Toast.LENGTH_LONG).show();
            return;
        }

        if(listView.isPrepare()) {
            Toast.makeText(this, "スクリーンショット時はこの機能は使えませんこの機能を使うにはスクリーンショットモードを解除してください", Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, TalkConfigActivity.class);
        intent.putExtra(CONFIG_ID, talk.talkConfig().getId());

        startActivity(intent);
    }

    /**
     * Starts picking an image for a new picture item; it checks mode, capture state and that a
     * send direction is chosen before launching the picker.
     */
    public void onPicture(View view) {
        if(talkMode != MODE_NORMALIZE) {
            Toast.makeText(this, "オート時はこの機能は使えませんこの機能を使うには一度左上のアイコンをタップしてオードを解除してください", Toast.LENGTH_LONG).show();
            return;
        }

        if(listView.isPrepare()) {
            Toast.makeText(this, "スクリーンショット時はこの機能は使えませんこの機能を使うにはスクリーンショットモードを解除してください", Toast.LENGTH_LONG).show();
            return;
        }

        if(targetButton.isTarget(ChangeTargetButton.TARGET_DISABLED)) {
            Toast toast =Toast.makeText(this, "コメントする向きが決まっていません。「＋」アイコンをタップして向きを選択してください。", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, RESULT_PICK_IMAGE_FILE);
        } else {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            startActivityForResult(intent, RESULT_PICK_IMAGE_FILE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // The direction is checked again because it may have changed while the picker was open;
        // with no direction the picked image is dropped.
        if ((requestCode == RESULT_PICK_IMAGE_FILE) && (resultCode == RESULT_OK)) {
            if(targetButton.isTarget(ChangeTargetButton.TARGET_DISABLED)) {
                return;
            }

            uri = null;
            if (resultData != null) {
                // The content row is saved first, stamped HH:mm with looked set to 1 and the
                // author chosen by direction, so the Picture saved below can point to it.
                Content content = new Content();
                content.talk = talk;
                content.looked = 1;
                Date date = new Date();
                SimpleDateFormat format = new SimpleDateFormat("HH:mm");
                content.created = format.format(date);

                if(targetButton.isTarget(ChangeTargetButton.TARGET_OWN)) {
                    content.user = User.findByRole(User.ROLE_TYPE_OWN);
                } else if(targetButton.isTarget(ChangeTargetButton.TARGET_OTHER)) {
                    content.user = talk.user;
                }
                content.save();

                uri = resultData.getData();


                // The image is decoded from the returned uri through BitmapUtility with 1000 by
                // 1000 passed as bounds before being stored.
                Bitmap resizeImage = BitmapUtility.decodeUri(this, uri, 1000, 1000);

                Picture picture = new Picture();
                picture.saveImage(this, resizeImage);
                picture.content = content;
                picture.save();

                talkAdapter.refresh();
                // After refreshing, the list scrolls to the new last row.
                listView.setSelection(listView.getCount() - 1);
            }
        } else if((requestCode == RESULT_PICK_CHANGE_IMAGE_FILE) && (resultCode == RESULT_OK)) {
            uri = null;
            if(resultData != null) {
                uri = resultData.getData();
                // Without a remembered item id there is nothing to replace, so the result is
                // ignored.
                if(modifyContentId == null) {
                    return;
                }
                Content content = Content.load(Content.class, modifyContentId);
                Picture picture = content.picture();
                // The cached bitmap is cleared before the new image is saved, so the picture does
                // not keep showing the old image from memory.
                picture.bitmap = null;

                Bitmap resizeImage = BitmapUtility.decodeUri(this, uri, 1000, 1000);

                picture.saveImage(this, resizeImage);
                picture.save();

                talkAdapter.refresh();
                // The id is cleared so a later picker result cannot change the same item by
                // accident.
                modifyContentId = null;
            }
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * Toggles automate mode: the conversation is replayed from empty, the partner's items appear
     * on a timer and the user's own items wait for a tap on send.
     */
    public void onAutomate(final View v) {
        if(listView.isPrepare()) {
            Toast.makeText(this, "スクリーンショット時はこの機能は使えませんこの機能を使うにはスクリーンショットモードを解除してください", Toast.LENGTH_LONG).show();
            return;
        }

        if(talkMode == MODE_NORMALIZE) {
            // The adapter's list is kept in contentList before clean() empties the screen; an
            // empty talk shows the how-to dialog instead of starting.
            contentList = talkAdapter.getList();
            if(contentList.size() == 0) {
                new androidx.appcompat.app.AlertDialog.Builder(this)
                        .setTitle("操作方法")
                        .setMessage(R.string.automate_description)
                        .setPositiveButton("閉じる", null)
                        .show();
                return;
            }

            talkMode = MODE_AUTOMATE;
            talkAdapter.clean();
            currentContentPosition = 0;
            // Both switches are re-armed, and typing and item taps are turned off while the replay
            // runs.
            sendVisibleSwitch.off();
            commentVisibleSwitch.off();
            editComment.setEnabled(false);
            listView.setEnabled(false);

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    long before = System.currentTimeMillis();
                    long elapsedTime = 0;

                    // The loop spins without sleeping; each pass measures the time since the
                    // previous pass in subTime and moves before forward to now.
                    while (true) {
                        // 状態を見て動作する
                        if (talkMode == MODE_AUTOMATE) {
                            long now = System.currentTimeMillis();
                            long subTime = now - before;
                            before = before + subTime;
                            // 全てのコメントが表示し終わった
                            if(currentContentPosition >= contentList.size()) {
                                talkMode = MODE_NORMALIZE;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        editComment.setEnabled(true);
                                        editComment.setText(null);
                                        listView.setEnabled(true);
                                        sendButton.setVisibility(View.VISIBLE);


                                        Toast toast = Toast.makeText(TalkActivity.this, "全てのコメントを表示し終えたのでオートモードを終了しました。", Toast.LENGTH_LONG);
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();
                                    }
                                });
                                return;
                            }

                            // 次に表示するコメントが存在する
                            if(currentContentPosition < contentList.size()) {
                                final Content content = contentList.get(currentContentPosition);
                                // 自分以外の場合（相手か補足）
                                if(content.user.role != User.ROLE_TYPE_OWN) {
                                    sendVisibleSwitch.singleInvoke(new Runnable() {
                                        @Override
                                        public void run() {
                                            sendButton.setVisibility(View.GONE);
                                        }
                                    });
                                    commentVisibleSwitch.off();

                                    // elapsedTime grows only while waiting on such an item and
                                    // resets after each reveal; for items [partner, self, partner]
                                    // the first appears after about 2 s, the second waits for the
                                    // send tap, and the third appears about 2 s after that.
                                    elapsedTime += subTime;

                                    if (elapsedTime > 2000) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                talkAdapter.add(content);
                                                listView.setSelection(listView.getCount() - 1);
                                            }
                                        });
                                        currentContentPosition++;
                                        elapsedTime = 0;
                                    }
                                } else { // 自分の場合
                                    // 表示ボタンを表示する
                                    commentVisibleSwitch.singleInvoke(new Runnable() {
                                        @Override
                                        public void run() {
                                            // すでに表示するコメントがない場合
                                            if(currentContentPosition >= contentList.size()) {
                                                return;
                                            }

                                            sendButton.setVisibility(View.VISIBLE);

                                            Content currentContent = contentList.get(currentContentPosition);

                                            if(currentContent.user.role == User.ROLE_TYPE_OTHER) {
                                                return;
                                            }

                                            if(currentContent.hasComment()) {
                                                editComment.setText(currentContent.comment().body);
                                            } else if(currentContent.hasPicture()) {
                                                editComment.setText("picture");
                                            } else if(currentContent.hasCall()) {
                                                editComment.setText("call");
                                            }
                                        }
                                    });

                                    // Re-arming the hide switch lets the next partner item hide
                                    // the send button again.
                                    sendVisibleSwitch.off();
                                }
                            }
                            continue;
                        }

                        // Any mode other than automate, set by a second tap, by onPause or by the
                        // end of the list, makes the thread return.
                        return;
                    }
                }
            });
            thread.start();

            Toast.makeText(this, "オート返信モードになりました。紙飛行機みたいな送信ボタンが表示されたらタップしてください。もう一度一番左上のアイコンをタップすると解除できます。", Toast.LENGTH_LONG).show();
        } else {
            // Stopping by a second tap restores input, clears the prefilled text and refreshes the
            // adapter so the full stored list comes back.
            talkMode = MODE_NORMALIZE;
            editComment.setEnabled(true);
            editComment.setText(null);
            talkAdapter.refresh();
            listView.setEnabled(true);
            sendButton.setVisibility(View.VISIBLE);

            Toast.makeText(this, "オートモードを解除しました", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Clearing botEnabled and talkMode makes every running loop return on its next pass; input
        // comes back and the switches are re-armed so a later automate run starts fresh.
        botEnabled = false;
        talkMode = MODE_NORMALIZE;
        editComment.setEnabled(true);
        listView.setEnabled(true);
        sendButton.setVisibility(View.VISIBLE);

        sendVisibleSwitch.off();
        commentVisibleSwitch.off();
    }



    /**
     * Toggles playback: like automate, but every item is revealed after more than 2000 ms whatever
     * its author, and the send button stays hidden throughout.
     */
    public void onPlayBack(View v) {
        if(listView.isPrepare()) {
            Toast.makeText(this, "スクリーンショット時はこの機能は使えませんこの機能を使うにはスクリーンショットモードを解除してください", Toast.LENGTH_LONG).show();
            return;
        }

        if(talkMode == MODE_NORMALIZE) {
            // The full list is kept in contentList before the adapter is cleared; an empty talk
            // shows an explanation dialog instead.
            contentList = talkAdapter.getList();
            if(contentList.size() == 0) {
                new androidx.appcompat.app.AlertDialog.Builder(this)
                        .setTitle("操作方法")
                        .setMessage("いままで書いたトークが自動再生される機能です。まずはトークを書きましょう")
                        .setPositiveButton("閉じる", null)
                        .show();
                return;
            }
            talkMode = MODE_PLAYBACK;
            talkAdapter.clean();
            currentContentPosition = 0;

            editComment.setEnabled(false);
            listView.setEnabled(false);
            sendButton.setVisibility(View.GONE);

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    long before = System.currentTimeMillis();
                    long elapsedTime = 0;

                    while (true) {
                        // 状態を見て動作する
                        if (talkMode == MODE_PLAYBACK) {
                            long now = System.currentTimeMillis();
                            long subTime = now - before;
                            before = before + subTime;

                            // 全てのコメントが表示し終わったか確認
                            if(currentContentPosition >= contentList.size()) {
                                talkMode = MODE_NORMALIZE;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        editComment.setEnabled(true);
                                        editComment.setText(null);
                                        listView.setEnabled(true);
                                        sendButton.setVisibility(View.VISIBLE);

                                        Toast toast = Toast.makeText(TalkActivity.this, "全てのコメントを表示し終えたのでオート再生モードを終了しました。", Toast.LENGTH_LONG);
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();
                                    }
                                });
                                return;
                            }

                            // 次に表示するコメントが存在する
                            if(currentContentPosition < contentList.size()) {
                                final Content content = contentList.get(currentContentPosition);
                                // Time builds up across passes until it exceeds 2000 ms; then the
                                // item is posted to the adapter, the index advances and the
                                // counter resets.
                                elapsedTime += subTime;

                                if (elapsedTime > 2000) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            talkAdapter.add(content);
                                            listView.setSelection(listView.getCount() - 1);
                                        }
                                    });
                                    currentContentPosition++;
                                    elapsedTime = 0;
                                }
                            }
                            continue;
                        }
                        return;
                    }
                }
            });
            thread.start();

            Toast.makeText(this, "オート再生モードになりましたもう一度一番左上のアイコンをタップすると解除できます。", Toast.LENGTH_LONG).show();
        } else {
            // A second tap stops playback and reloads the full list through refresh.
            talkMode = MODE_NORMALIZE;
            editComment.setEnabled(true);
            editComment.setText(null);
            talkAdapter.refresh();
            listView.setEnabled(true);
            sendButton.setVisibility(View.VISIBLE);

            Toast.makeText(this, "オートモードを解除しました", Toast.LENGTH_LONG).show();
        }
    }

    public void onBot(View v) {
        // The partner's soul is registered with the mediator on every call, even when the loop is
        // already running, so a resume picks up the current one.
        interactionMediator.setOrAddSoul(talk.user.soul());

        if(botEnabled) {
            return;
        }

        // The guard plus this flag keep a single bot thread; the reply and spontaneous flags follow
        // the config each time the thread starts.
        botEnabled = true;
        responseEnabled = talk.talkConfig().bot_enable;
        spontaneousEnabled = talk.talkConfig().spontaneous_enable;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                long before = System.currentTimeMillis();
                InteractionMediator.OnResponseListener onResponseListener = new InteractionMediator.OnResponseListener() {
                    @Override
                    public String getInputTrigger() {
                        // Gives the mediator text to reply to: the last list item's comment body,
                        // or null when the list is empty, the last item is not a comment, or the
                        // partner wrote it.
                        if (talkAdapter.getCount() == 0) {
                            return null;
                        }

                        Content content = (Content) talkAdapter.getItem(talkAdapter.getCount() - 1);

                        if (!content.hasComment()) {
                            return null;
                        }

                        // 自分のコメントには反応しない
                        if (content.user.getId().equals(talk.user.getId())) {
                            return null;
                        }

                        return content.comment().body;
                    }

                    @Override
                    public void onResponse(final String string) {
                        // A bot reply is saved as a new comment item from the partner, stamped
                        // HH:mm and marked looked, then shown and scrolled to.
                        Content content = new Content();
                        content.talk = talk;
                        content.looked = 1;
                        Date date = new Date();
                        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
                        content.created = format.format(date);

                        content.user = talk.user;
                        content.save();

                        Comment comment = new Comment(string);
                        comment.content = content;
                        comment.save();

                        talkAdapter.refresh();
                        listView.setSelection(listView.getCount() - 1);
                    }
                };

                InteractionMediator.OnSpontaneousListener onSpontaneousListener = new InteractionMediator.OnSpontaneousListener() {
                    // The spontaneous timer waits a random threshold in [0, 60000) ms; with a draw
                    // of 42000 it fires once about 42 s of loop time has passed with no reply
                    // pending.
                    private long elapsedTime = 0;
                    private int limit = 1000 * 60;
                    private Random rand = new Random();
                    private int threshold = rand.nextInt(limit);

                    @Override
                    public boolean isEnableSpontaneous(final long subTime) {
                        // 反応中は一人は反応しないぞ
                        if (interactionMediator.isResponseEnable()) {
                            // While the mediator's response flag is on, the count restarts from
                            // zero, so a spontaneous message never comes out during a reply.
                            elapsedTime = 0;
                            return false;
                        }

                        elapsedTime += subTime;

                        if (elapsedTime > threshold) {
                            // Firing resets the count and draws a new random threshold for the
                            // next message.
                            elapsedTime = 0;
                            threshold = rand.nextInt(limit);
                            return true;
                        }

                        return false;
                    }

                    @Override
                    public void onSpontaneous(final String string) {
                        // A spontaneous message is saved and shown in the same way as a reply,
                        // authored by the partner.
                        Content content = new Content();
                        content.talk = talk;
                        content.looked = 1;
                        Date date = new Date();
                        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
                        content.created = format.format(date);

                        content.user = talk.user;
                        content.save();

                        Comment comment = new Comment(string);
                        comment.content = content;
                        comment.save();

                        talkAdapter.refresh();
                        listView.setSelection(listView.getCount() - 1);
                    }
                };

                while (true) {
                    // 状態を見て動作する
                    if (botEnabled) {

                        // The bot pauses while automate, playback or capture is active; before is
                        // not moved forward during the pause, so the first subTime after it covers
                        // the whole paused time.
                        if(talkMode != MODE_NORMALIZE || listView.isPrepare()) {
                            continue;
                        }

                        long now = System.currentTimeMillis();
                        long subTime = now - before;
                        before = before + subTime;
                        // Each pass hands the elapsed time and the matching listener to the
                        // mediator for whichever features the config enabled.
                        if (responseEnabled) {
                            interactionMediator.response(subTime, onResponseListener);
                        }

                        if(spontaneousEnabled) {
                            interactionMediator.spontaneous(subTime, onSpontaneousListener);
                        }

                        continue;
                        }

                    // The thread returns once botEnabled is cleared by onPause.
                    return;
                }
            }
        });
        thread.start();


    }

    /**
     * Sends the typed comment in normal mode, or in automate mode reveals the user's own waiting
     * item; playback and capture block it.
     */
    public void onComment(final View v) {
        if(talkMode == MODE_PLAYBACK) {
            Toast.makeText(this, "オート再生時はこの機能は使えませんこの機能を使うには一度左上のアイコンをタップしてオード再生を解除してください", Toast.LENGTH_LONG).show();
            return;
        }

        if(listView.isPrepare()) {
            Toast.makeText(this, "スクリーンショット時はこの機能は使えませんこの機能を使うにはスクリーンショットモードを解除してください", Toast.LENGTH_LONG).show();
            return;
        }

        if(talkMode == MODE_AUTOMATE) {
            // In automate mode a tap only counts after the show-switch has fired and while the
            // current item is the role-0 user's; it reveals that item, clears the box, re-arms the
            // switch and advances the index the loop reads.
            if(commentVisibleSwitch.isInvoked()) {
                if(currentContentPosition >= contentList.size()) {
                    return;
                }

                Content content = contentList.get(currentContentPosition);
                if(content.user.role == User.ROLE_TYPE_OWN) {
                    talkAdapter.add(content);
                    listView.setSelection(listView.getCount() - 1);
                    editComment.setText(null);

                    commentVisibleSwitch.off();
                    currentContentPosition++;
                }
            }
            return;
        }

        String string = editComment.getText().toString();

        // Normal sends need non-blank text and a chosen direction, with a toast for each failure.
        if(StringUtils.isBlank(string)) {
            Toast.makeText(this, "コメントがありません", Toast.LENGTH_LONG).show();
            return;
        }

        if(targetButton.isTarget(ChangeTargetButton.TARGET_DISABLED)) {
            Toast toast =Toast.makeText(this, "コメントする向きが決まっていません。「＋」アイコンをタップして向きを選択してください。", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }

        // The item is stamped with the current HH:mm and looked 1; direction 1 makes the role-0
        // user the author and direction 2 makes the partner the author, and the content is saved
        // before the comment that refers to it.
        Content content = new Content();
        content.talk = talk;
        content.looked = 1;
        Date date = new Date();
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        content.created = format.format(date);

        if(targetButton.isTarget(ChangeTargetButton.TARGET_OWN)) {
            content.user = User.findByRole(User.ROLE_TYPE_OWN);
        } else if(targetButton.isTarget(ChangeTargetButton.TARGET_OTHER)) {
            content.user = talk.user;
        }
        content.save();

        Comment comment = new Comment(string);
        comment.content = content;
        comment.save();

        talkAdapter.refresh();
        listView.setSelection(listView.getCount() - 1);

        editComment.setText(null);

        // Setting the mediator's response flag marks a new input for the bot to reply to, and it
        // also holds back spontaneous messages until the flag clears.
        interactionMediator.setResponseEnable(true);
    }

    /**
     * Adds a call item with the chosen author and a fixed "5:00" call time, which can be changed
     * later from the item's menu.
     */
    public void onCall(View v) {
        if(talkMode != MODE_NORMALIZE) {
            Toast.makeText(this, "オート時はこの機能は使えませんこの機能を使うには一度左上のアイコンをタップしてオードを解除してください", Toast.LENGTH_LONG).show();
            return;
        }

        if(listView.isPrepare()) {
            Toast.makeText(this, "スクリーンショット時はこの機能は使えませんこの機能を使うにはスクリーンショットモードを解除してください", Toast.LENGTH_LONG).show();
            return;
        }

        if(targetButton.isTarget(ChangeTargetButton.TARGET_DISABLED)) {
            Toast toast =Toast.makeText(this, "コメントする向きが決まっていません。「＋」アイコンをタップして向きを選択してください。", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }

        Content content = new Content();
        content.talk = talk;
        content.looked = 1;
        Date date = new Date();
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        content.created = format.format(date);

        if(targetButton.isTarget(ChangeTargetButton.TARGET_OWN)) {
            content.user = User.findByRole(User.ROLE_TYPE_OWN);
        } else if(targetButton.isTarget(ChangeTargetButton.TARGET_OTHER)) {
            content.user = talk.user;
        }
        content.save();

        Call call = new Call();
        call.callTime = "5:00";
        call.content = content;
        call.save();

        talkAdapter.refresh();
        listView.setSelection(listView.getCount() - 1);

        editComment.setText(null);
    }

    /**
     * Adds a date divider: the content's author is the talk's section user, it has no looked value
     * set, and its Section starts at the current date, which the item's date picker can change.
     */
    public void onSection(View v) {
        if(talkMode != MODE_NORMALIZE) {
            Toast.makeText(this, "オート時はこの機能は使えませんこの機能を使うには一度左上のアイコンをタップしてオートを解除してください", Toast.LENGTH_LONG).show();
            return;
        }

        if(listView.isPrepare()) {
            Toast.makeText(this, "スクリーンショット時はこの機能は使えませんこの機能を使うにはスクリーンショットモードを解除してください", Toast.LENGTH_LONG).show();
            return;
        }

        Content content = new Content();
        content.talk = talk;

        Date date = new Date();
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        content.created = format.format(date);

        content.user = talk.section();
        content.save();

        Section section = new Section(content, new Date(System.currentTimeMillis()));
        section.save();

        talkAdapter.refresh();
        listView.setSelection(listView.getCount() - 1);
    }
}
