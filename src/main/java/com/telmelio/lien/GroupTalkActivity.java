/*
 * Runs the talk screen for one group, whose id arrives in the launching Intent. The screen lists
 * that group's stored talk rows and lets the user add comments, pictures and date sections, or
 * edit them from a popup menu on each row. Every edit is saved through the model objects and then
 * shown by asking the content adapter to refresh or redraw. Besides normal editing, two timed
 * modes use talkMode, currentContentPosition and the shared handler to replay a snapshot of the
 * rows. A background loop feeds rows to the main thread, and in automate mode onComment advances
 * the user's own rows. Screenshot capture, the config screen and the menus are refused while a
 * timed mode or a capture is under way.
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
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;

import com.telmelio.imageutil.BitmapUtility;
import com.telmelio.imageutil.CapturableListView;
import com.telmelio.imageutil.CaptureConfig;
import com.telmelio.lien.Adapter.GroupTalkContentAdapter;
import com.telmelio.lien.Adapter.GroupTalkUserAdapter;
import com.telmelio.lien.Model.Group;
import com.telmelio.lien.Model.GroupComment;
import com.telmelio.lien.Model.GroupContent;
import com.telmelio.lien.Model.GroupPicture;
import com.telmelio.lien.Model.GroupSection;
import com.telmelio.lien.Model.GroupTalkConfig;
import com.telmelio.lien.Model.User;
import com.telmelio.lien.Widget.ChangeTargetButton;
import com.telmelio.util.RuntimePermissionUtils;
import com.telmelio.util.SingleInvoker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class GroupTalkActivity extends AppCompatActivity {

    /**
     * Key of the Intent extra in which onShowConfig passes the id of the group's talk config to
     * GroupTalkConfigActivity.
     */
    public static final String CONFIG_ID = "com.telmelio.lien.GroupTalkActivity.CONFIG_ID";

    /**
     * Request code sent with the storage permission request in onCapture.
     */
    private final int REQUEST_CODE = 1234;

    /**
     * Normal mode allows free editing. Automate mode plays other members' rows on a timer and
     * waits for the send button on the user's own rows. Playback mode plays every row on the
     * timer.
     */
    private static final int MODE_NORMALIZE = 0;
    private static final int MODE_AUTOMATE = 1;
    private static final int MODE_PLAYBACK = 2;
    /**
     * The background loops read this on every pass, and the UI thread writes it. Any value other
     * than the loop's own mode ends the loop, which is how onAutomate, onPlayBack and onPause stop
     * a running replay.
     */
    private volatile int talkMode = MODE_NORMALIZE;

    private Group group;
    private User self;
    /**
     * During a replay this holds the snapshot taken from the adapter when the run started. The
     * loops index into it rather than into the adapter, because the adapter is emptied and
     * refilled one row at a time.
     */
    private List<GroupContent> contentList;

    private CapturableListView listView;
    private GroupTalkContentAdapter groupTalkContentAdapter;
    private GroupTalkUserAdapter groupTalkUserAdapter;

    private Spinner userSpinner;
    private LinearLayout spinnerWrap;
    private ChangeTargetButton targetButton;
    private EditText editComment;
    /**
     * Holds the Uri of the last picked image. It is reset to null before each picker result is
     * read.
     */
    private Uri uri;

    /**
     * Separate request codes let onActivityResult tell a new picture row from a replacement image
     * for an existing picture row.
     */
    private static final int RESULT_PICK_IMAGE_FILE = 1001;
    private static final int RESULT_PICK_CHANGE_IMAGE_FILE = 1002;

    /**
     * Created when the activity is constructed, so it is bound to the main thread's looper.
     * Runnables posted to it from the replay threads therefore run on the UI thread.
     */
    private Handler handler = new Handler();

    private ImageButton sendButton;
    private LinearLayout talkContainer;

    /**
     * Switched by the automate loop to hide the send button while other members' rows play. Both
     * switches are turned off whenever a run starts or the activity pauses.
     */
    private SingleInvoker sendVisibleSwitch = new SingleInvoker(handler);

    /**
     * Fills the input with the user's pending row in automate mode. onComment acts only when this
     * switch reports isInvoked, so the send button does nothing until the loop has reached one of
     * the user's rows.
     */
    private SingleInvoker commentVisibleSwitch = new SingleInvoker(handler);

    /**
     * Index into contentList of the next row to show. The worker thread advances it for timed
     * rows, and onComment advances it on the UI thread for the user's own rows in automate mode.
     */
    private volatile int currentContentPosition = 0;
    /**
     * Row id of the picture content whose image is being replaced. It is set when the picker is
     * launched and cleared once the result is handled; null means no replacement is pending.
     */
    private Long modifyContentId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_talk);

        // The rest of the activity dereferences group without a null check, so the extra must
        // carry the id of a stored group. A missing extra yields 0.
        group = Group.load(Group.class, getIntent().getLongExtra("com.telmelio.Lien.MainActivity.GROUP_TALK_TARGET", 0));
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(group.name);
        setSupportActionBar(toolbar);

        // Role 0 marks the user themself throughout this screen. Only role-0 rows offer the
        // read-count change, and automate mode waits for the send button on role-0 rows.
        self = User.findByRole(User.ROLE_TYPE_OWN);

        // Only the initial value. onResume and the start of each replay replace it with the
        // adapter's current list.
        contentList = group.getContentsByExistsMember();

        // 会話のリスト表示
        listView = findViewById(R.id.list_view);
        groupTalkContentAdapter = new GroupTalkContentAdapter(this);
        groupTalkContentAdapter.setGroup(group);
        listView.setAdapter(groupTalkContentAdapter);
        // Scrolls to the last row so the newest content is visible. Every add below repeats this
        // after changing the list.
        listView.setSelection(listView.getCount() - 1);
        // The popup depends on what the tapped row holds, checked in this order: comment, picture,
        // section. A row that holds none of these gets no menu.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, final View view, int i, final long id) {
                PopupMenu popupMenu = new PopupMenu(GroupTalkActivity.this, view);
                MenuInflater menuInflater = popupMenu.getMenuInflater();

                // Held as final so the menu and dialog listeners below still act on this same
                // adapter object after the popup closes.
                final GroupContent content = (GroupContent)groupTalkContentAdapter.getItem(i);
                if (content.hasComment()) {
                    menuInflater.inflate(R.menu.menu_config_group_comment, popupMenu.getMenu());

                    // 既読人数の変更は自分の発言のみ
                    if (content.user.role != User.ROLE_TYPE_OWN) {
                        popupMenu.getMenu().removeItem(R.id.look);
                    }
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            switch (menuItem.getItemId()) {

                                // 既読人数を変更する
                                case R.id.look:
                                    AlertDialog.Builder builder = new AlertDialog.Builder(GroupTalkActivity.this);
                                    View view = getLayoutInflater().inflate(R.layout.dialog_modify_looked_view, null);

                                    final NumberPicker numberPicker = view.findViewById(R.id.number_picker);
                                    // Range runs from 0 to the number of members in the spinner.
                                    // For example, three members give choices 0 to 3, where 3
                                    // equals the default looked value a new comment or picture
                                    // receives.
                                    numberPicker.setMaxValue(groupTalkUserAdapter.getCount());
                                    numberPicker.setMinValue(0);
                                    builder.setView(view)
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // The row object came from the adapter itself, so
                                                    // redrawing with notifyDataSetChanged shows the new
                                                    // value without reloading the list.
                                                    content.looked = numberPicker.getValue();
                                                    content.save();
                                                    groupTalkContentAdapter.notifyDataSetChanged();
                                                }
                                            })
                                            .setNegativeButton("CANCEL", null);
                                    builder.show();
                                    break;

                                case R.id.time:
                                    // The picker always opens at 00:00 in 24-hour form, not at the
                                    // row's current time.
                                    TimePickerDialog dialog = new TimePickerDialog(GroupTalkActivity.this, new TimePickerDialog.OnTimeSetListener() {
                                        @Override
                                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                            // Zero-pads both parts, so hour 9 and minute 5 give
                                            // "09:05", the same HH:mm shape new rows get when
                                            // created.
                                            content.created = String.format("%02d", hourOfDay) + ":" + String.format("%02d", minute);
                                            content.save();
                                            groupTalkContentAdapter.notifyDataSetChanged();
                                        }
                                    }, 0, 0, true);
                                    dialog.show();

                                    break;

                                case R.id.delete_comment:
                                    // The adapter still holds the deleted object, so the list is
                                    // reloaded with refresh instead of just being redrawn.
                                    content.delete();

                                    groupTalkContentAdapter.refresh();
                                    break;

                                case R.id.edit_comment:
                                    AlertDialog.Builder commentBuilder = new AlertDialog.Builder(GroupTalkActivity.this);
                                    View dialogView = getLayoutInflater().inflate(R.layout.dialog_modify_comment_view, null);
                                    final EditText commentBody = dialogView.findViewById(R.id.modify_comment);
                                    // Pre-fills the dialog with the stored body so the user edits
                                    // it rather than retyping it.
                                    commentBody.setText(content.comment().body);
                                    commentBuilder.setView(dialogView).setMessage("コメント編集")
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    String body = commentBody.getText().toString();
                                                    // An empty or whitespace-only body is rejected. The
                                                    // dialog still closes on OK, so the old body stays
                                                    // stored.
                                                    if (StringUtils.isBlank(body)) {
                                                        Toast.makeText(GroupTalkActivity.this, "内容がありません", Toast.LENGTH_SHORT).show();
                                                        return;
                                                    }
                                                    GroupComment groupComment = content.comment();
                                                    groupComment.body = body;
                                                    // Only the linked GroupComment is saved; the
                                                    // GroupContent row itself is unchanged.
                                                    groupComment.save();

                                                    groupTalkContentAdapter.refresh();
                                                }
                                            }).setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    });

                                    commentBuilder.show();
                                    break;

                            }
                            return false;
                        }
                    });
                    popupMenu.show();

                } else if (content.hasPicture()) {
                    // Picture rows use their own menu, which adds delete and image replacement to
                    // the shared read-count and time items.
                    menuInflater.inflate(R.menu.menu_config_group_picture, popupMenu.getMenu());

                    // 既読人数の変更は自分の発言のみ
                    if (content.user.role != User.ROLE_TYPE_OWN) {
                        popupMenu.getMenu().removeItem(R.id.look);
                    }

                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            switch (menuItem.getItemId()) {
                                case R.id.delete_picture:
                                    content.delete();
                                    groupTalkContentAdapter.refresh();
                                    break;

                                // 既読人数を変更する
                                case R.id.look:
                                    AlertDialog.Builder builder = new AlertDialog.Builder(GroupTalkActivity.this);
                                    View view = getLayoutInflater().inflate(R.layout.dialog_modify_looked_view, null);

                                    final NumberPicker numberPicker = view.findViewById(R.id.number_picker);
                                    numberPicker.setMaxValue(groupTalkUserAdapter.getCount());
                                    numberPicker.setMinValue(0);
                                    builder.setView(view)
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    content.looked = numberPicker.getValue();
                                                    content.save();
                                                    groupTalkContentAdapter.notifyDataSetChanged();
                                                }
                                            })
                                            .setNegativeButton("CANCEL", null);
                                    builder.show();
                                    break;

                                case R.id.time:
                                    TimePickerDialog dialog = new TimePickerDialog(GroupTalkActivity.this, new TimePickerDialog.OnTimeSetListener() {
                                        @Override
                                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                            content.created = String.format("%02d", hourOfDay) + ":" + String.format("%02d", minute);
                                            content.save();
                                            groupTalkContentAdapter.notifyDataSetChanged();
                                        }
                                    }, 0, 0, true);
                                    dialog.show();
                                    break;

                                case R.id.select_picture:

                                    // ACTION_OPEN_DOCUMENT exists only from API 19 on, so older
                                    // devices fall back to ACTION_GET_CONTENT. Both requests use
                                    // the replacement request code.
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
                                    // The picker answers later in onActivityResult, so the tapped
                                    // row must be remembered here. There the adapter's row id is
                                    // loaded as a GroupContent id, so the adapter's item ids must
                                    // be the content record ids.
                                    modifyContentId = id;
                                    break;

                            }
                            return false;
                        }
                    });
                    popupMenu.show();
                } else if(content.hasSection()) {
                    // Section rows open a date picker instead of a menu. Its negative button
                    // deletes the row and its neutral button just closes.
                    Calendar calendar = Calendar.getInstance();

                    int year = calendar.get(Calendar.YEAR);
                    int month = calendar.get(Calendar.MONTH);
                    // Pre-selects today rather than the section's stored date.
                    int day = calendar.get(Calendar.DATE);

                    DatePickerDialog datePickerDialog = new DatePickerDialog(GroupTalkActivity.this, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {

                            // 一部のバージョンではダイアログが閉じた後にも呼ばれるので無視する
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                                    && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT
                                    && !view.isShown()) {
                                return;
                            }

                            Calendar calendar = Calendar.getInstance();
                            // The month is zero-based like Calendar.MONTH, so month 3 means April.
                            // set changes only the date fields, so the stored Date keeps the time
                            // of day at which the dialog was answered.
                            calendar.set(year, month, dayOfMonth);

                            GroupSection groupSection = content.section();
                            // calendarから日付を取り出す
                            groupSection.date = calendar.getTime();
                            groupSection.save();
                            // Reloads the list so the section row shows the new date.
                            groupTalkContentAdapter.refresh();
                        }
                    }, year, month, day);
                    // The negative button is repurposed to delete the section row, with the same
                    // delete-then-refresh order as the other menus.
                    datePickerDialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, "削除", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            content.delete();
                            groupTalkContentAdapter.refresh();
                        }
                    });

                    // Closes the dialog without changing anything.
                    datePickerDialog.setButton(DatePickerDialog.BUTTON_NEUTRAL, "キャンセル", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    datePickerDialog.show();
                }
            }
        });

        // 会話したい相手を選択するためのスピナー
        groupTalkUserAdapter = new GroupTalkUserAdapter(this);
        // The spinner's count also serves as the "everyone has read it" default for new rows, and
        // as the upper bound of the read-count picker.
        groupTalkUserAdapter.setList(group.memberExceptSection());
        userSpinner = findViewById(R.id.user_spinner);
        userSpinner.setAdapter(groupTalkUserAdapter);

        spinnerWrap = findViewById(R.id.spinner_wrap);
        // Hidden at start; the target listener shows it only while target 2 is chosen.
        spinnerWrap.setVisibility(View.GONE);

        // 会話する対象のキャラクターを決めるためのボタン
        targetButton = findViewById(R.id.target_button);
        targetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap asks the button to change its target, and the listener below reacts to
                // the new value.
                targetButton.changeTarget();
            }
        });
        // The code handles three targets: 0 means no direction has been chosen and posting is
        // refused, 1 posts as self, and 2 posts as the user selected in the spinner.
        targetButton.setListener(new ChangeTargetButton.Listener() {
            @Override
            public void invoke(int target) {

                // 相手を選ぶときだけスピナーを表示する
                if (target != ChangeTargetButton.TARGET_OTHER) {
                    spinnerWrap.setVisibility(View.GONE);
                } else {
                    spinnerWrap.setVisibility(View.VISIBLE);
                }
            }
        });

        editComment = findViewById(R.id.comment);
        sendButton = findViewById(R.id.send_button);
        talkContainer = findViewById(R.id.talk_container);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){

        // Inflated here; the item ids are routed in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.menu_activity_group_talk_toolbar, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){

        // Each toolbar item calls the same handler a layout click would use. These handlers do not
        // read their View argument, so null is passed.
        switch (item.getItemId()){
            case R.id.capture_button:
                onCapture(null);
                return true;
            case R.id.automate:
                onAutomate(null);
                return true;
            case R.id.playback:
                onPlayBack(null);
                return true;
            case R.id.section:
                onSection(null);
                return true;
            case R.id.config_button:
                onShowConfig(null);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onCapture(View view){
        // Capture is refused during automate or playback, since the list is then only partly
        // filled.
        if (talkMode != MODE_NORMALIZE) {
            Toast.makeText(this, "オート時はこの機能は使えませんこの機能を使うには一度左上のアイコンをタップしてオードを解除してください", Toast.LENGTH_LONG).show();
            return;
        }

        // On API 23 and later without storage permission, this only asks: a rationale dialog or
        // the system request. It returns without capturing, and nothing here resumes capture after
        // the grant, so the user has to start it again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !RuntimePermissionUtils.hasSelfPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (RuntimePermissionUtils.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                RuntimePermissionUtils.showAlertDialog(getFragmentManager(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            } else {
                requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
            }
        }else{
            // パーミッションが取れている場合

            // 準備中に再度呼ばれたらキャプチャを取り消す
            if (listView.isPrepare()) {
                listView.cancel();
                return;
            }

            new androidx.appcompat.app.AlertDialog.Builder(GroupTalkActivity.this)
                    .setTitle("トークのスクリーンショットの保存")
                    .setMessage("このトークのコメントを全てスクリーンショットとして保存します。\n\nコメント数が多かったりスマホのスペックが低かったりするとクラッシュするかもしれないけど保存しますか？\n")

                    .setPositiveButton("はい（低画質）", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both quality options refuse an empty list. The low-quality option
                            // allows up to 300 rows, while the high-quality one stops at 200
                            // because it renders at twice the width.
                            if (groupTalkContentAdapter.getCount() == 0) {
                                Toast.makeText(GroupTalkActivity.this, "内容がなかったので処理を中断しました", Toast.LENGTH_LONG).show();
                                return;
                            }
                            if (groupTalkContentAdapter.getCount() > 300) {
                                Toast.makeText(GroupTalkActivity.this, "内容多すぎてクラッシュしそうだったので処理を中断しました", Toast.LENGTH_LONG).show();
                                return;
                            }

                            Toast.makeText(GroupTalkActivity.this, "保存を開始する位置をタップしてください", Toast.LENGTH_LONG).show();
                            Date date = new Date();
                            // The file name follows the pattern group_<group
                            // name>_yyyy_MM_dd_HH_mm_ss, using the time of the tap to the second.
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
                            String dateText = simpleDateFormat.format(date);
                            CaptureConfig config = new CaptureConfig.Builder("Lie", "group_" + group.name + "_" + dateText)
                                    .setBackgroundColor("#5d9bd1")
                                    .setHeader(BitmapUtility.decodeResource(GroupTalkActivity.this, R.drawable.header_400, 280, 80))
                                    .setScaleWidth(500)
                                    .build();

                            // After this, isPrepare is true, and the other handlers refuse to run
                            // until the capture ends or is cancelled.
                            listView.prepare(config);
                        }
                    })

                    .setNegativeButton("はい（高画質）", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (groupTalkContentAdapter.getCount() == 0) {
                                Toast.makeText(GroupTalkActivity.this, "内容がなかったので処理を中断しました", Toast.LENGTH_LONG).show();
                                return;
                            }
                            if (groupTalkContentAdapter.getCount() > 200) {
                                Toast.makeText(GroupTalkActivity.this, "内容多すぎてクラッシュしそうだったので処理を中断しました", Toast.LENGTH_LONG).show();
                                return;
                            }

                            Toast.makeText(GroupTalkActivity.this, "保存を開始する位置をタップしてください", Toast.LENGTH_LONG).show();
                            Date date = new Date();
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
                            String dateText = simpleDateFormat.format(date);
                            CaptureConfig config = new CaptureConfig.Builder("Lie", "group_" + group.name + "_" + dateText)
                                    .setBackgroundColor("#5d9bd1")
                                    .setScaleWidth(1000)
                                    .setHeader(BitmapUtility.decodeResource(GroupTalkActivity.this, R.drawable.header_400, 280, 80))
                                    .build();

                            listView.prepare(config);
                        }
                    })

                    .setNeutralButton("いいえ", null)
                    .show();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Focus changes come after layout, so talkContainer has a real width here. This runs on
        // every focus change and decodes the image each time.
        super.onWindowFocusChanged(hasFocus);

        // 背景画像を設定する
        if (group.groupTalkConfig().hasBackgroundImage(this)) {
            int width = talkContainer.getWidth();
            // Passes the container's width, with 0 as the height argument.
            Bitmap imageBitmap = group.groupTalkConfig().getBackgroundImage(this, width, 0);

            if (imageBitmap == null) {
                Toast.makeText(this,"どういう訳か背景画像が取得できませんでした。\n\nサポートメールまで連絡してください", Toast.LENGTH_LONG).show();
            } else {
                BitmapDrawable resource = new BitmapDrawable(getResources(), imageBitmap);

                // View.setBackground exists from API 16 on. Earlier versions need the deprecated
                // setBackgroundDrawable.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    talkContainer.setBackground(resource);
                } else {
                    talkContainer.setBackgroundDrawable(resource);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(group.name);

        // Reloads rows after any other screen may have edited them, and takes the adapter's list
        // as the new contentList so later replays start from current data.
        groupTalkContentAdapter.refresh();
        contentList = groupTalkContentAdapter.getList();
        // Members may have changed while another screen was open, so the spinner list is reloaded
        // as well.
        groupTalkUserAdapter.setList(group.memberExceptSection());
        groupTalkUserAdapter.notifyDataSetChanged();

        // 背景画像の設定を読み直すためキャッシュを破棄する
        group.clearGroupTalkConfigCache();

        // With no background image, the container gets the default colour. With one,
        // onWindowFocusChanged draws the image after this.
        if (!group.groupTalkConfig().hasBackgroundImage(this)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // On API 23 and later the colour resource is resolved against the current theme;
                // older versions use the fixed hex value instead.
                talkContainer.setBackgroundColor(getResources().getColor(R.color.defaultTalkBackground, getTheme()));
            } else {
                talkContainer.setBackgroundColor(Color.parseColor("#5d9bd1"));
            }
        }
    }

    public void onShowConfig(View view) {
        // Opening the config screen is refused during a replay or while a capture is prepared. The
        // same two checks guard onShowMenu, onPicture, onSection and the replay toggles.
        if (talkMode != MODE_NORMALIZE) {
            Toast.makeText(this, "オート時はこの機能は使えません" +
                    "この機能を使うには一度左上のアイコンをタップしてオードを解除してください", Toast.LENGTH_LONG).show();
            return;
        }

        if (listView.isPrepare()) {
            Toast.makeText(this, "スクリーンショット時はこの機能は使えません" +
                    "この機能を使うにはスクリーンショットモードを解除してください", Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, GroupTalkConfigActivity.class);
        // The config screen receives the config's id, not the group's. Returning from it runs
        // onResume, which drops the cached config.
        intent.putExtra(CONFIG_ID, group.groupTalkConfig().getId());
        startActivity(intent);
    }

    public void onShowMenu(View view) {
        if (talkMode != MODE_NORMALIZE) {
            Toast.makeText(this, "オート時はこの機能は使えません" +
                    "この機能を使うには一度左上のアイコンをタップしてオードを解除してください", Toast.LENGTH_LONG).show();
            return;
        }

        if (listView.isPrepare()) {
            Toast.makeText(this, "スクリーンショット時はこの機能は使えません" +
                    "この機能を使うにはスクリーンショットモードを解除してください", Toast.LENGTH_LONG).show();
            return;
        }

        PopupMenu popupMenu = new PopupMenu(GroupTalkActivity.this, view);
        getMenuInflater().inflate(R.menu.menu_activity_group_talk, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.menu_create_user:
                        Intent intent = new Intent(GroupTalkActivity.this, CreateUserActivity.class);
                        startActivity(intent);
                        break;

                    case R.id.menu_visible_time:
                        // Value 0 shows times and 1 hides them. The config is saved and the
                        // adapter redrawn so every row follows the new setting.
                        group.groupTalkConfig().timeVisibility = GroupTalkConfig.TIME_VISIBILITY_VISIBLE;
                        group.groupTalkConfig().save();
                        groupTalkContentAdapter.notifyDataSetChanged();
                        break;

                    case R.id.menu_hide_time:
                        group.groupTalkConfig().timeVisibility = GroupTalkConfig.TIME_VISIBILITY_HIDE;
                        group.groupTalkConfig().save();
                        groupTalkContentAdapter.notifyDataSetChanged();
                        break;

                    case R.id.menu_modify_group:
                        Intent modifyIntent = new Intent(GroupTalkActivity.this, ModifyGroupActivity.class);
                        // ModifyGroupActivity receives the group id under this extra key.
                        modifyIntent.putExtra("com.telmelio.Lien.MainActivity.MODIFY_GROUP_TARGET", group.getId());
                        startActivity(modifyIntent);
                        break;

                    default:
                        // Unknown items return false so the click is not treated as handled.
                        return false;
                }
                return true;
            }
        });
        popupMenu.show();
    }

    public void onPicture(View view) {
        if (talkMode != MODE_NORMALIZE) {
            Toast.makeText(this, "オート時はこの機能は使えませんこの機能を使うには一度左上のアイコンをタップしてオードを解除してください", Toast.LENGTH_LONG).show();
            return;
        }

        if (listView.isPrepare()) {
            Toast.makeText(this, "スクリーンショット時はこの機能は使えませんこの機能を使うにはスクリーンショットモードを解除してください", Toast.LENGTH_LONG).show();
            return;
        }

        // With target 0 no direction has been chosen, so the picker is never opened.
        if (targetButton.isTarget(ChangeTargetButton.TARGET_DISABLED)) {
            Toast toast = Toast.makeText(this, "コメントする向きが決まっていません。「＋」アイコンをタップして向きを選択してください。", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }

        // Same API split as the replacement picker, but this one uses the request code for a new
        // picture row.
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
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 選択された画像を受け取る
        if (requestCode == RESULT_PICK_IMAGE_FILE && resultCode == RESULT_OK) {

            // The target is checked again because it may have changed while the picker was open.
            // With target 0 the picked image is dropped.
            if (targetButton.isTarget(ChangeTargetButton.TARGET_DISABLED)) return;

            uri = null;

            if (intent != null) {

                GroupContent content = new GroupContent();
                content.group = group;
                // New rows start as read by every spinner member. For example, four members give
                // looked = 4.
                content.looked = groupTalkUserAdapter.getCount();

                Date date = new Date();
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
                // created holds only the hour and minute as text, such as "14:30", with no date.
                content.created = simpleDateFormat.format(date);

                if (targetButton.isTarget(ChangeTargetButton.TARGET_OWN)) {
                    content.user = self;
                } else if (targetButton.isTarget(ChangeTargetButton.TARGET_OTHER)) {

                    // Target 2 with an empty spinner returns before anything is saved, so no
                    // orphan row is left.
                    if (groupTalkUserAdapter.getCount() == 0) {
                        Toast toast = Toast.makeText(this, "ユーザーがいません。右の設定ボタンをタップしてキャラクターを作成しましょう。", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        return;
                    }

                    content.user = (User)userSpinner.getSelectedItem();
                }
                // The content row is saved first so the picture can link to a stored record.
                content.save();

                uri = intent.getData();

                // Decoded with the same 1000 by 1000 arguments used for replacement images.
                Bitmap bitmap = BitmapUtility.decodeUri(this, uri, 1000, 1000);

                GroupPicture groupPicture = new GroupPicture();
                groupPicture.saveImage(this, bitmap);
                groupPicture.groupContent = content;
                groupPicture.save();

                groupTalkContentAdapter.refresh();
                // Scrolls to the bottom after the reload so the new picture is in view.
                listView.setSelection(listView.getCount() - 1);
            }
        } else if (requestCode == RESULT_PICK_CHANGE_IMAGE_FILE && resultCode == RESULT_OK) {

            uri = null;

            if (intent != null) {

                uri = intent.getData();


                // Without a remembered row, the result is ignored.
                if (modifyContentId == null) return;

                // Loads the row by the id stored when the menu item was chosen, then overwrites
                // its existing picture's image in place.
                GroupContent content = GroupContent.load(GroupContent.class, modifyContentId);
                GroupPicture picture = content.picture();
                picture.bitmap = null;

                Bitmap bitmap = BitmapUtility.decodeUri(this, uri, 1000, 1000);
                picture.saveImage(this, bitmap);
                picture.save();

                groupTalkContentAdapter.refresh();

                // Cleared so that a later picker result cannot change this row again.
                modifyContentId = null;
            }
        }
        // The superclass is called for every result, handled or not.
        super.onActivityResult(requestCode, resultCode, intent);

    }

    public void onAutomate(View view) {
        if (listView.isPrepare()) {
            Toast.makeText(this, "スクリーンショット時はこの機能は使えません" +
                    "この機能を使うにはスクリーンショットモードを解除してください", Toast.LENGTH_LONG).show();
            return;
        }

        // The same entry point both starts and stops automate mode, depending on the current mode.
        if (talkMode == MODE_NORMALIZE) {

            // Snapshot taken before clean() so the full list survives while the adapter is
            // emptied.
            contentList = groupTalkContentAdapter.getList();

            // With nothing to replay, the help dialog is shown instead and the mode stays normal.
            if (contentList.size() == 0) {
                new androidx.appcompat.app.AlertDialog.Builder(this)
                        .setTitle("操作方法")
                        .setMessage(R.string.automate_description)
                        .setPositiveButton("閉じる", null)
                        .show();
                return;
            }

            talkMode = MODE_AUTOMATE;
            // The adapter is emptied and refilled one row at a time. Both switches are turned off
            // so a run never starts with a stale send button or input from a previous run.
            groupTalkContentAdapter.clean();
            currentContentPosition = 0;
            sendVisibleSwitch.off();
            commentVisibleSwitch.off();

            // Disabling input and list clicks keeps edits and row popups out of the way while rows
            // are added behind the user.
            editComment.setEnabled(false);
            listView.setEnabled(false);

            // The worker polls the clock in a tight loop and never touches views directly; every
            // view change is posted to the handler.
            new Thread(new Runnable() {
                @Override
                public void run() {

                    long previous = System.currentTimeMillis();
                    long elapsedTime = 0;

                    while (true) {

                        if (talkMode != MODE_AUTOMATE) break; // ユーザーが途中でautoを解除にした場合

                        long now = System.currentTimeMillis();
                        // time is the milliseconds since the previous pass, and adding it to
                        // previous brings previous up to now.
                        long time = now - previous;
                        previous += time;

                        final int position = currentContentPosition;

                        // 全てのコンテンツを表示し終えたら終了する
                        if (currentContentPosition >= contentList.size()) {
                            talkMode = MODE_NORMALIZE;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    editComment.setEnabled(true);
                                    editComment.setText(null);
                                    listView.setEnabled(true);
                                    sendButton.setVisibility(View.VISIBLE);
                                    Toast toast = Toast.makeText(GroupTalkActivity.this, "全てのコメントを表示し終えたのでオートモードを終了しました。", Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                }
                            });
                            break;
                        }

                        if (currentContentPosition < contentList.size()) {

                            final GroupContent content = contentList.get(position);

                            // Other members' rows are added on the timer. The user's own rows stop
                            // the timer until onComment advances currentContentPosition.
                            if (content.user.role != User.ROLE_TYPE_OWN) {
                                // 自分以外の発言は一定時間ごとに自動で追加する
                                sendVisibleSwitch.singleInvoke(new Runnable() {
                                    @Override
                                    public void run() {
                                        sendButton.setVisibility(View.GONE);
                                    }
                                });
                                commentVisibleSwitch.off();

                                // Elapsed time is summed only while an other member's row is
                                // pending. For example, with passes 1 ms apart, elapsedTime passes
                                // 2000 on about the 2001st pass, the row is posted and the sum
                                // restarts at 0, so such rows appear roughly every two seconds.
                                elapsedTime += time;

                                if (elapsedTime > 2 * 1000) {
                                    elapsedTime = 0;
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            groupTalkContentAdapter.add(content);
                                            listView.setSelection(listView.getCount() - 1);
                                        }
                                    });
                                    // The index moves on at once on the worker thread. The posted
                                    // runnable uses the captured content, so it adds the right row
                                    // even though it runs later.
                                    currentContentPosition++;
                                }

                            } else {
                                // 自分の発言は送信ボタンのタップで追加する
                                commentVisibleSwitch.singleInvoke(new Runnable() {
                                    @Override
                                    public void run() {

                                        if (GroupTalkActivity.this.currentContentPosition >= contentList.size()) return;

                                        sendButton.setVisibility(View.VISIBLE);

                                        final GroupContent content = contentList.get(currentContentPosition);

                                        // For a role-1 row the send button is shown but the input
                                        // is not pre-filled.
                                        if (content.user.role == User.ROLE_TYPE_OTHER) {
                                            return;
                                        }

                                        if (content.hasComment()) {
                                            editComment.setText(content.comment().body);
                                        } else {
                                            // Rows without a comment, such as pictures or
                                            // sections, show the text "picture" as a placeholder.
                                            editComment.setText("picture");
                                        }
                                    }
                                });
                                sendVisibleSwitch.off();
                            }
                        }
                    }
                }
            }).start();

            Toast.makeText(this, "オート返信モードになりました紙飛行機みたいな送信ボタンが表示されたらタップしてみてください(´▽｀)" +
                    "もう一度一番左上のアイコンをタップすると解除できます。", Toast.LENGTH_LONG).show();

        } else {
            // Stopping by hand changes the mode, which ends the loop on its next pass. refresh
            // then brings back the full list in place of the partial replay.
            talkMode = MODE_NORMALIZE;
            editComment.setEnabled(true);
            editComment.setText(null);
            groupTalkContentAdapter.refresh();
            listView.setEnabled(true);
            sendButton.setVisibility(View.VISIBLE);
            Toast.makeText(this, "オート返信モードを解除しました", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen ends any replay in the same way, by changing the mode, and gives input
        // back. The partly filled list is restored by the refresh in onResume.
        talkMode = MODE_NORMALIZE;
        editComment.setEnabled(true);
        listView.setEnabled(true);
        sendButton.setVisibility(View.VISIBLE);
        sendVisibleSwitch.off();
        commentVisibleSwitch.off();

    }

    public void onPlayBack(View view) {
        if (listView.isPrepare()) {
            Toast.makeText(this, "スクリーンショット時はこの機能は使えません" +
                    "この機能を使うにはスクリーンショットモードを解除してください", Toast.LENGTH_LONG).show();
            return;
        }

        if (talkMode == MODE_NORMALIZE) {

            // Snapshot taken before the adapter is emptied, as in onAutomate.
            contentList = groupTalkContentAdapter.getList();

            if (contentList.size() == 0) {
                new androidx.appcompat.app.AlertDialog.Builder(this)
                        .setTitle("操作方法")
                        .setMessage("いままで書いたトークが自動再生される機能です。まずはトークを書きましょう")
                        .setPositiveButton("閉じる", null)
                        .show();
                return;
            }

            talkMode = MODE_PLAYBACK;
            groupTalkContentAdapter.clean();
            currentContentPosition = 0;

            editComment.setEnabled(false);
            listView.setEnabled(false);
            // The send button stays hidden for the whole playback, since no row waits for the
            // user.
            sendButton.setVisibility(View.GONE);

            new Thread(new Runnable() {
                @Override
                public void run() {

                    long previous = System.currentTimeMillis();
                    long elapsedTime = 0;

                    while (true) {

                        if (talkMode != MODE_PLAYBACK) break; // ユーザーが途中でautoを解除にした場合

                        long now = System.currentTimeMillis();
                        long time = now - previous;
                        previous += time;

                        final int position = currentContentPosition;

                        // 全てのコンテンツを表示し終えたら終了する
                        if (currentContentPosition >= contentList.size()) {
                            talkMode = MODE_NORMALIZE;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    editComment.setEnabled(true);
                                    editComment.setText(null);
                                    listView.setEnabled(true);
                                    sendButton.setVisibility(View.VISIBLE);
                                    Toast toast = Toast.makeText(GroupTalkActivity.this, "全てのコメントを表示し終えたのでオート再生モードを終了しました。", Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                }
                            });
                            break;
                        }

                        if (currentContentPosition < contentList.size()) {

                            final GroupContent content = contentList.get(position);

                            // 一定時間ごとに次のコンテンツを追加する
                            elapsedTime += time;

                            // Every row, including the user's own, is added on the same two-second
                            // timer used by automate mode.
                            if (elapsedTime > 2 * 1000) {
                                elapsedTime = 0;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        groupTalkContentAdapter.add(content);
                                        listView.setSelection(listView.getCount() - 1);
                                    }
                                });
                                currentContentPosition++;
                            }
                        }
                    }
                }
            }).start();

            Toast.makeText(this, "オート再生モードになりました" +
                    "もう一度一番左上のアイコンをタップすると解除できます。", Toast.LENGTH_LONG).show();

        } else {
            // A manual stop changes the mode so the loop exits, then reloads the full list.
            talkMode = MODE_NORMALIZE;
            editComment.setEnabled(true);
            editComment.setText(null);
            groupTalkContentAdapter.refresh();
            listView.setEnabled(true);
            sendButton.setVisibility(View.VISIBLE);
            Toast.makeText(this, "オートモードを解除しました", Toast.LENGTH_LONG).show();
        }
    }


    public void onComment(View view) {

        if (listView.isPrepare()) {
            Toast.makeText(this, "スクリーンショット時はこの機能は使えません" +
                    "この機能を使うにはスクリーンショットモードを解除してください", Toast.LENGTH_LONG).show();
            return;
        }

        // Sending is refused in playback because the timer adds every row itself.
        if (talkMode == MODE_PLAYBACK) {
            Toast.makeText(this, "オート再生時はこの機能は使えません" +
                    "この機能を使うには一度左上のアイコンをタップしてオード再生を解除してください", Toast.LENGTH_LONG).show();
            return;
        }

        if (talkMode == MODE_AUTOMATE) {

            // In automate mode, send acts only after the loop has reached one of the user's rows.
            // Typed text is ignored, and the stored row is appended as it is.
            if (!commentVisibleSwitch.isInvoked()) return;

            if (currentContentPosition >= contentList.size()) return;

            GroupContent content = contentList.get(currentContentPosition);

            // Repeats the role check because the index may point at an other member's row.
            if (content.user.role != User.ROLE_TYPE_OWN) return;

            groupTalkContentAdapter.add(content);
            listView.setSelection(listView.getCount() - 1);
            editComment.setText(null);
            commentVisibleSwitch.off();
            // Advancing the index here, on the main thread, is what lets the worker loop move past
            // the user's row.
            currentContentPosition++;
            return;
        }

        // Normal mode: builds a new comment row from the input.
        String body = editComment.getText().toString();

        if (StringUtils.isBlank(body)) {
            Toast.makeText(this, "コメントがありません", Toast.LENGTH_LONG).show();
            return;
        }

        // As in onPicture, posting is refused until a direction is chosen.
        if (targetButton.isTarget(ChangeTargetButton.TARGET_DISABLED)) {
            Toast toast = Toast.makeText(this, "コメントする向きが決まっていません。「＋」アイコンをタップして向きを選択してください。", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }
        GroupContent content = new GroupContent();
        content.group = group;
        // As with pictures, a new comment starts as read by every spinner member.
        content.looked = groupTalkUserAdapter.getCount();

        Date date = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
        content.created = simpleDateFormat.format(date);

        if (targetButton.isTarget(ChangeTargetButton.TARGET_OWN)) {
            content.user = self;
        } else if (targetButton.isTarget(ChangeTargetButton.TARGET_OTHER)) {

            if (groupTalkUserAdapter.getCount() == 0) {
                Toast toast = Toast.makeText(this, "ユーザーがいません。右の設定ボタンをタップしてキャラクターを作成しましょう。", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;
            }

            // Only target 2 reads the spinner. With target 1 the row belongs to self.
            content.user = (User)userSpinner.getSelectedItem();
        }
        content.save();

        // The comment is saved after its content row so it can link to a stored record.
        GroupComment comment = new GroupComment(body);
        comment.groupContent = content;
        comment.save();

        groupTalkContentAdapter.refresh();
        listView.setSelection(listView.getCount() - 1);
        // The input is cleared only after a successful save, so rejected text stays in the box.
        editComment.setText(null);
    }

    public void onSection(View view) {

        if (listView.isPrepare()) {
            Toast.makeText(this, "スクリーンショット時はこの機能は使えません" +
                    "この機能を使うにはスクリーンショットモードを解除してください", Toast.LENGTH_LONG).show();
            return;
        }

        if (talkMode != MODE_NORMALIZE) {
            Toast.makeText(this, "オート時はこの機能は使えません" +
                    "この機能を使うには一度左上のアイコンをタップしてオードを解除してください", Toast.LENGTH_LONG).show();
            return;
        }

        // Section rows are never given a looked value, unlike comments and pictures.
        GroupContent content = new GroupContent();
        content.group = group;

        Date date = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
        content.created = simpleDateFormat.format(date);
        // The row's user is the group's section user rather than a member, so section rows can be
        // told apart from the target choice.
        content.user = group.section();
        content.save();

        // 現在日を表す変数、書き換えないとこれになる
        GroupSection groupSection = new GroupSection(content, new Date(System.currentTimeMillis()));
        // The date can later be changed or the row deleted through the date picker opened by
        // tapping the row.
        groupSection.save();

        groupTalkContentAdapter.refresh();

        // Scrolls to the new section row at the end of the list.
        listView.setSelection(listView.getCount() - 1);

    }

}
