/*
 * Drives a five-band equalizer, a bass boost and a virtualizer from one screen, along with a
 * master volume bar and a list of named presets stored as Item rows through ActiveAndroid queries.
 * onCreate creates the three effects on audio session 0, builds the notification and wires every
 * button and bar, then calls loadPresets to fill the preset list. onResume restores the power
 * flag, band levels, effect levels and built-in preset index from this activity's preferences and
 * applies them, and onPause writes the same keys back. All handlers read and write one shared
 * settings object taken from the application context, so a change must reach that object, the
 * matching bar or button image, and the effect together. A band bar's position is always its level
 * plus 1500, and the effects live until onDestroy releases them.
 */
package com.telderia.system.music.equalizer.bassbooster.virtualizer;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    /**
     * Shared settings object: the application context cast to AppSettings. It holds the power
     * flag, the five band levels, the bass and virtualizer levels (0 to 3), the built-in preset
     * index and the displayed preset name, and it outlives this activity.
     */
    private AppSettings AS;
    /**
     * Activity-private preferences that carry the shared settings across a pause. onResume reads
     * exactly the keys that onPause writes.
     */
    private SharedPreferences preferences;
    private AudioManager am;
    /**
     * The three effects are created once in onCreate and released in onDestroy. Every handler
     * assumes they are still live.
     */
    private Equalizer eq;
    private BassBoost bb;
    private Virtualizer vi;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Built once and reused. The power button and onResume post it and cancel it under the same
     * id, so it shows only while power is on.
     */
    private Notification notification;
    private ImageButton btnPower;
    /**
     * Its progress is the music stream volume index, one to one.
     */
    private SeekBar masterVolume;
    private ImageButton btnBb;
    private ImageButton btnVi;
    private ImageButton btnPr;
    private TextView preset_name;

    private TextView band0_head;
    private TextView band0_foot;
    private SeekBar band0;
    private TextView band1_head;
    private TextView band1_foot;
    private SeekBar band1;
    private TextView band2_head;
    private TextView band2_foot;
    private SeekBar band2;
    private TextView band3_head;
    private TextView band3_foot;
    private SeekBar band3;
    private TextView band4_head;
    private TextView band4_foot;
    private SeekBar band4;
    private Button btn_navigation;
    private ImageButton btnLeft;
    private ImageButton btnRight;
    private ImageButton btn_save;
    private ImageButton btn_load;
    /**
     * Index into presets of the name the chooser shows. The arrow, save and load paths keep the
     * two in step, and the edit dialog writes a renamed preset back at this index.
     */
    private int presetIndex = 0;

    private TextView chooser;
    /**
     * Saved preset names in the order the database query returns them. loadPresets rebuilds the
     * list and a new save appends to it.
     */
    private List<String> presets;
    /**
     * Shared press feedback that fades a button from full to 80 percent opacity.
     */
    private AlphaAnimation buttonClick = new AlphaAnimation(1F, 0.8F);

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        chooser = findViewById(R.id.chooser);
        // A long press opens the edit and delete menu only when at least one saved preset exists.
        // Returning false leaves the event unconsumed.
        chooser.setOnLongClickListener(new View.OnLongClickListener(){

            @Override
            public boolean onLongClick(View v) {
                if (presets.size() > 0) {
                    popupPresetActions().showAsDropDown(v, -40, 18);
                }
                return false;
            }
        });

        btn_save = findViewById(R.id.btn_save);
        btn_load = findViewById(R.id.btn_load);
        btn_load.setOnClickListener(new View.OnClickListener(){

            public void onClick(View v) {
                v.startAnimation(buttonClick);

                // Finds the saved row whose name equals the chooser text. If no row has that name,
                // nothing on screen or in the effects changes.
                Item item = new Select().from(Item.class).where("name=?", chooser.getText().toString()).executeSingle();
                if (item != null) {
                    // The band values go through their string form to short, so a stored value
                    // outside the short range would throw NumberFormatException. The bass and
                    // virtualizer levels are stored as text and are parsed the same way below.
                    AS.band0_value=Short.parseShort(item.band0.toString());
                    AS.band1_value=Short.parseShort(item.band1+"");
                    AS.band2_value=Short.parseShort(item.band2+"");
                    AS.band3_value=Short.parseShort(item.band3+"");
                    AS.band4_value=Short.parseShort(item.band4+"");
                    AS.preset_name = "CUSTOM";

                    // Each bar takes level plus 1500. A bar that moves fires its listener, which
                    // applies the level to the equalizer and shows CUSTOM.
                    band0.setProgress(AS.band0_value + 1500);
                    band1.setProgress(AS.band1_value + 1500);
                    band2.setProgress(AS.band2_value + 1500);
                    band3.setProgress(AS.band3_value + 1500);
                    band4.setProgress(AS.band4_value + 1500);

                    // A saved bass level of 1, 2 or 3 maps to strength 500, 750 or 1000. The
                    // effect is enabled only while power is on. Any other value clears the level
                    // to 0 and disables the effect. The bass button and onResume use the same
                    // table.
                    switch (Short.parseShort(item.bb)) {
                        case 1:
                            bb.setEnabled(AS.power);
                            btnBb.setImageResource(R.drawable.shape_circle_1);
                            bb.setStrength((short) 500);
                            AS.bass = 1;
                            break;
                        case 2:
                            bb.setEnabled(AS.power);
                            btnBb.setImageResource(R.drawable.shape_circle_2);
                            bb.setStrength((short) 750);
                            AS.bass = 2;
                            break;
                        case 3:
                            bb.setEnabled(AS.power);
                            btnBb.setImageResource(R.drawable.shape_circle_3);
                            bb.setStrength((short) 1000);
                            AS.bass = 3;
                            break;
                        default:
                            btnBb.setImageResource(R.drawable.shape_circle_0);
                            bb.setStrength((short) 0);
                            bb.setEnabled(false);
                            AS.bass = 0;
                            break;
                    }

                    // The virtualizer level goes through the same table as the bass level: 1 to 3
                    // become strength 500, 750 or 1000, and anything else resets to 0 and disables
                    // the effect.
                    switch (Short.parseShort(item.vi)) {
                        case 1:
                            vi.setEnabled(AS.power);
                            btnVi.setImageResource(R.drawable.shape_circle_1);
                            vi.setStrength((short) 500);
                            AS.virtual = 1;
                            break;
                        case 2:
                            vi.setEnabled(AS.power);
                            btnVi.setImageResource(R.drawable.shape_circle_2);
                            vi.setStrength((short) 750);
                            AS.virtual = 2;
                            break;
                        case 3:
                            vi.setEnabled(AS.power);
                            btnVi.setImageResource(R.drawable.shape_circle_3);
                            vi.setStrength((short) 1000);
                            AS.virtual = 3;
                            break;
                        default:
                            btnVi.setImageResource(R.drawable.shape_circle_0);
                            vi.setStrength((short) 0);
                            vi.setEnabled(false);
                            AS.virtual = 0;
                            break;
                    }

                    // The levels are applied after the bars move, so they reach the equalizer even
                    // for a bar whose position did not change and therefore fired no listener.
                    eq.setBandLevel((short) 0, AS.band0_value);
                    eq.setBandLevel((short) 1, AS.band1_value);
                    eq.setBandLevel((short) 2, AS.band2_value);
                    eq.setBandLevel((short) 3, AS.band3_value);
                    eq.setBandLevel((short) 4, AS.band4_value);

                }
            }
        });

        btn_save.setOnClickListener(new View.OnClickListener(){

            public void onClick(View v) {
                v.startAnimation(buttonClick);

                // Each press builds a fresh dialog from the save_dialog layout. The edit action in
                // popupPresetActions uses the same layout.
                final Dialog dialog = new Dialog(MainActivity.this);
                dialog.setContentView(R.layout.save_dialog);

                final TextView txtError = dialog.findViewById(R.id.txtError);
                final EditText txtPresetName = dialog.findViewById(R.id.txtPresetName);
                // Any typing hides the error message left by a rejected save.
                txtPresetName.addTextChangedListener(new TextWatcher(){

                    public void afterTextChanged(Editable s) {}

                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {
                        txtError.setVisibility(View.INVISIBLE);
                    }
                });

                Button btn_cancel = dialog.findViewById(R.id.btn_cancel);
                btn_cancel.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                Button btnSavePreset = dialog.findViewById(R.id.btn_save);
                btnSavePreset.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        String name = txtPresetName.getText().toString().trim();

                        // Rejects the save when any stored row already holds these five levels,
                        // bass level, virtualizer level and master volume progress, whatever that
                        // row is named.
                        Item duplicateItem = new Select().all().from(Item.class).where("band0=? and band1=? and band2=? and band3=? and band4=? and bb=? and vi=? and eq=?", AS.band0_value, AS.band1_value, AS.band2_value, AS.band3_value, AS.band4_value, AS.bass, AS.virtual, masterVolume.getProgress()).executeSingle();
                        if (duplicateItem != null) {
                            txtError.setText("This preset already exists");
                            txtError.setVisibility(View.VISIBLE);
                        } else {
                            // Names must be unique, and they are compared after trimming.
                            Item checkNameItem = new Select().all().from(Item.class).where("name=?", name).executeSingle();
                            if (checkNameItem != null) {
                                txtError.setText("This name already exists");
                                txtError.setVisibility(View.VISIBLE);
                            } else {
                                // If the trimmed name is empty, nothing is saved and the dialog
                                // stays open without a message.
                                if (!name.isEmpty()) {
                                    // The bass and virtualizer levels are stored as decimal text,
                                    // so level 2 becomes "2". The volume column receives the
                                    // master bar progress.
                                    Item item = new Item(name, (int) AS.band0_value, (int) AS.band1_value, (int) AS.band2_value, (int) AS.band3_value, (int) AS.band4_value, AS.bass + "", AS.virtual + "", masterVolume.getProgress());
                                    item.save();
                                    // The new name is appended to the in-memory list, and chooser
                                    // and presetIndex move to it without re-reading the database.
                                    presets.add(name);
                                    presetIndex = presets.size() - 1;
                                    chooser.setText(name);
                                    dialog.dismiss();
                                }
                            }
                        }
                    }
                });

                dialog.show();
            }
        });

        btnLeft = findViewById(R.id.btnLeft);
        btnRight = findViewById(R.id.btnRight);
        // Steps back through two or more presets, wrapping from the first to the last. For
        // example, with three presets index 0 goes to 2. With one preset or none, nothing happens.
        btnLeft.setOnClickListener(new View.OnClickListener(){

            public void onClick(View v) {
                if (presets.size() > 1) {
                    if (presets.size() > presetIndex && presetIndex > 0) {
                        v.startAnimation(buttonClick);
                        presetIndex--;
                        chooser.setText(presets.get(presetIndex));
                    } else {
                        if (presetIndex == 0) {
                            v.startAnimation(buttonClick);
                            presetIndex = presets.size() - 1;
                            chooser.setText(presets.get(presetIndex));
                        }
                    }
                }
            }
        });
        // Steps forward, wrapping from the last preset to the first. For example, with three
        // presets index 2 goes to 0.
        btnRight.setOnClickListener(new View.OnClickListener(){

            public void onClick(View v) {
                if (presets.size() > 1) {
                    if (presets.size() > presetIndex + 1) {
                        v.startAnimation(buttonClick);
                        presetIndex++;
                        chooser.setText(presets.get(presetIndex));
                    } else {
                        if (presetIndex + 1 == presets.size()) {
                            v.startAnimation(buttonClick);
                            presetIndex = 0;
                            chooser.setText(presets.get(presetIndex));
                        }
                    }
                }
            }
        });

        // The handlers registered above touch this object only when the user acts, which is after
        // this line has run.
        AS = (AppSettings) getApplicationContext();
        // getPreferences gives a file tied to this activity, so other
        // activities do not share these keys.
        preferences = getPreferences(MODE_PRIVATE);

        am = (AudioManager) this.getSystemService(AUDIO_SERVICE);
        // Priority 0 on audio session 0 attaches each effect to the global output mix, so it
        // shapes all music output rather than one player.
        eq = new Equalizer(0, 0);
        bb = new BassBoost(0, 0);
        vi = new Virtualizer(0, 0);

        // The ad banner loads once, when the activity is created.
        AdView adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Tapping the notification reopens this activity. FLAG_UPDATE_CURRENT reuses an existing
        // pending intent with this request code and updates its extras.
        PendingIntent pIntent = PendingIntent.getActivity(this,0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher_outline)
                .setContentText("Touch to open")
                .setContentTitle("Equalizer & Bass Booster")
                .setContentIntent(pIntent)
                .setColor(Color.parseColor("#1e2329"))
                .setAutoCancel(true);
        notification = notificationBuilder.build();
        // FLAG_NO_CLEAR keeps the notification through a clear-all, while setAutoCancel still
        // removes it when it is tapped.
        notification.flags |= Notification.FLAG_NO_CLEAR;

        btnPower = findViewById(R.id.btn_power);
        // Turning power off disables all three effects and removes the notification. Turning it on
        // always enables the equalizer, but enables bass boost and virtualizer only when their
        // level is above 0, so an effect at level 0 stays off.
        btnPower.setOnClickListener(new View.OnClickListener(){

            public void onClick(View v) {
                if (AS.power) {
                    AS.power = false;
                    btnPower.setImageResource(R.drawable.ic_power_off);
                    notificationManager.cancel(1345);
                    bb.setEnabled(false);
                    eq.setEnabled(false);
                    vi.setEnabled(false);
                } else {
                    AS.power = true;
                    btnPower.setImageResource(R.drawable.ic_power_on);
                    notificationManager.notify(1345, notification);
                    eq.setEnabled(true);
                    if (AS.bass > 0) {
                        bb.setEnabled(true);
                    }
                    if (AS.virtual > 0) {
                        vi.setEnabled(true);
                    }
                }
            }
        });

        masterVolume = findViewById(R.id.sb_master_volume);
        masterVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Flags 0 means no system volume panel appears. This runs for programmatic
                // setProgress calls as well, as in onResume and the key handlers, and then writes
                // back the volume that was just read.
                am.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {}

            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        btnBb = findViewById(R.id.btn_bass);
        // Each press steps the level 0, 1, 2, 3, then back to 0. Incrementing from 3 gives 4,
        // which falls to the default branch and resets to 0. Levels 1 to 3 set strength 500, 750
        // or 1000 on the 0 to 1000 scale, and the effect is enabled only while power is on.
        btnBb.setOnClickListener(new View.OnClickListener(){

            public void onClick(View v) {
                AS.bass++;
                switch (AS.bass) {
                    case 1:
                        bb.setEnabled(AS.power);
                        btnBb.setImageResource(R.drawable.shape_circle_1);
                        bb.setStrength((short) 500);
                        break;
                    case 2:
                        bb.setEnabled(AS.power);
                        btnBb.setImageResource(R.drawable.shape_circle_2);
                        bb.setStrength((short) 750);
                        break;
                    case 3:
                        bb.setEnabled(AS.power);
                        btnBb.setImageResource(R.drawable.shape_circle_3);
                        bb.setStrength((short) 1000);
                        break;
                    default:
                        btnBb.setImageResource(R.drawable.shape_circle_0);
                        bb.setStrength((short) 0);
                        bb.setEnabled(false);
                        AS.bass = 0;
                        break;
                }
            }
        });

        btnVi = findViewById(R.id.btn_virtualizer);
        // The virtualizer button follows the same four-step cycle and strength table as the bass
        // button.
        btnVi.setOnClickListener(new View.OnClickListener(){

            public void onClick(View v) {
                AS.virtual++;
                switch (AS.virtual) {
                    case 1:
                        vi.setEnabled(AS.power);
                        btnVi.setImageResource(R.drawable.shape_circle_1);
                        vi.setStrength((short) 500);
                        break;
                    case 2:
                        vi.setEnabled(AS.power);
                        btnVi.setImageResource(R.drawable.shape_circle_2);
                        vi.setStrength((short) 750);
                        break;
                    case 3:
                        vi.setEnabled(AS.power);
                        btnVi.setImageResource(R.drawable.shape_circle_3);
                        vi.setStrength((short) 1000);
                        break;
                    default:
                        btnVi.setImageResource(R.drawable.shape_circle_0);
                        vi.setStrength((short) 0);
                        vi.setEnabled(false);
                        AS.virtual = 0;
                        break;
                }
            }
        });

        preset_name = findViewById(R.id.tv_preset);

        btnPr = findViewById(R.id.btn_preset);
        // Cycles the built-in preset index through 0 to 9. Incrementing from 9 gives 10, which
        // falls to the default branch and returns to 0. Each index has its own button image.
        btnPr.setOnClickListener(new View.OnClickListener(){

            public void onClick(View v) {
                AS.preset++;
                switch (AS.preset) {
                    case 1:
                        btnPr.setImageResource(R.drawable.shape_preset_1);
                        break;
                    case 2:
                        btnPr.setImageResource(R.drawable.shape_preset_2);
                        break;
                    case 3:
                        btnPr.setImageResource(R.drawable.shape_preset_3);
                        break;
                    case 4:
                        btnPr.setImageResource(R.drawable.shape_preset_4);
                        break;
                    case 5:
                        btnPr.setImageResource(R.drawable.shape_preset_5);
                        break;
                    case 6:
                        btnPr.setImageResource(R.drawable.shape_preset_6);
                        break;
                    case 7:
                        btnPr.setImageResource(R.drawable.shape_preset_7);
                        break;
                    case 8:
                        btnPr.setImageResource(R.drawable.shape_preset_8);
                        break;
                    case 9:
                        btnPr.setImageResource(R.drawable.shape_preset_9);
                        break;
                    default:
                        AS.preset = 0;
                        btnPr.setImageResource(R.drawable.shape_preset_0);
                        break;
                }

                // Applies the device preset, then reads its five band levels back, so that the
                // shared settings, the bars and any later save match what the equalizer now holds.
                eq.usePreset(AS.preset);
                AS.band0_value = eq.getBandLevel((short) 0);
                AS.band1_value = eq.getBandLevel((short) 1);
                AS.band2_value = eq.getBandLevel((short) 2);
                AS.band3_value = eq.getBandLevel((short) 3);
                AS.band4_value = eq.getBandLevel((short) 4);

                // Same level-plus-1500 mapping. Each bar that moves fires its listener, which sets
                // the name to CUSTOM.
                band0.setProgress(AS.band0_value + 1500);
                band1.setProgress(AS.band1_value + 1500);
                band2.setProgress(AS.band2_value + 1500);
                band3.setProgress(AS.band3_value + 1500);
                band4.setProgress(AS.band4_value + 1500);

                // This must come after the setProgress calls above. Otherwise the band listeners
                // would replace the preset name with CUSTOM.
                AS.preset_name = eq.getPresetName(AS.preset);
                preset_name.setText(AS.preset_name);

            }
        });

        // Shared by the five band bars. On press it stops ancestors from intercepting the drag, so
        // a scrolling container does not take the gesture. On release it allows interception
        // again. The event is always passed to the bar itself and reported as consumed.
        View.OnTouchListener scrollFix = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;

                    case MotionEvent.ACTION_UP:
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                v.onTouchEvent(event);
                return true;
            }
        };

        // The foot labels are fixed text and are not read from the equalizer's band frequencies.
        band0_head = findViewById(R.id.tv_band_0_head);
        band0_foot = findViewById(R.id.tv_band_0_foot);
        band0_foot.setText("60");
        band0 = findViewById(R.id.sb_band_0);
        band0.setOnTouchListener(scrollFix);
        band0.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Converts bar position to level as progress minus 1500. For example, progress
                // 1800 gives 300 and progress 0 gives -1500. The level is applied at once, shown
                // above the bar, and marks the settings as CUSTOM. This runs for user drags and
                // for setProgress calls alike.
                AS.band0_value = (short) (progress - 1500);
                eq.setBandLevel((short) 0, AS.band0_value);
                band0_head.setText(String.valueOf(AS.band0_value));
                AS.preset_name = "CUSTOM";
                preset_name.setText(AS.preset_name);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {}

            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        band1_head = findViewById(R.id.tv_band_1_head);
        band1_foot = findViewById(R.id.tv_band_1_foot);
        band1_foot.setText("230");
        band1 = findViewById(R.id.sb_band_1);
        band1.setOnTouchListener(scrollFix);
        band1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Band 1 uses the same minus-1500 mapping and CUSTOM marking as band 0.
                AS.band1_value = (short) (progress - 1500);
                eq.setBandLevel((short) 1, AS.band1_value);
                band1_head.setText(String.valueOf(AS.band1_value));
                AS.preset_name = "CUSTOM";
                preset_name.setText(AS.preset_name);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {}

            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        band2_head = findViewById(R.id.tv_band_2_head);
        band2_foot = findViewById(R.id.tv_band_2_foot);
        band2_foot.setText("910");
        band2 = findViewById(R.id.sb_band_2);
        band2.setOnTouchListener(scrollFix);
        band2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Band 2 uses the same minus-1500 mapping and CUSTOM marking as band 0.
                AS.band2_value = (short) (progress - 1500);
                eq.setBandLevel((short) 2, AS.band2_value);
                band2_head.setText(String.valueOf(AS.band2_value));
                AS.preset_name = "CUSTOM";
                preset_name.setText(AS.preset_name);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {}

            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        band3_head = findViewById(R.id.tv_band_3_head);
        band3_foot = findViewById(R.id.tv_band_3_foot);
        band3_foot.setText("3.6K");
        band3 = findViewById(R.id.sb_band_3);
        band3.setOnTouchListener(scrollFix);
        band3.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Band 3 uses the same minus-1500 mapping and CUSTOM marking as band 0.
                AS.band3_value = (short) (progress - 1500);
                eq.setBandLevel((short) 3, AS.band3_value);
                band3_head.setText(String.valueOf(AS.band3_value));
                AS.preset_name = "CUSTOM";
                preset_name.setText(AS.preset_name);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {}

            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        band4_head = findViewById(R.id.tv_band_4_head);
        band4_foot = findViewById(R.id.tv_band_4_foot);
        band4_foot.setText("14K");
        band4 = findViewById(R.id.sb_band_4);
        band4.setOnTouchListener(scrollFix);
        band4.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Band 4 uses the same minus-1500 mapping and CUSTOM marking as band 0.
                AS.band4_value = (short) (progress - 1500);
                eq.setBandLevel((short) 4, AS.band4_value);
                band4_head.setText(String.valueOf(AS.band4_value));
                AS.preset_name = "CUSTOM";
                preset_name.setText(AS.preset_name);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {}

            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        btn_navigation = findViewById(R.id.btn_navigation);
        btn_navigation.setOnClickListener(new View.OnClickListener(){

            public void onClick(View v) {
                // Each tap builds a new popup and drops it below the button, offset by -40 and 18
                // pixels.
                popupDisplay().showAsDropDown(v, -40, 18);
            }
        });

        // Runs last, once chooser exists, to fill the list and show the first saved name.
        loadPresets();
    }

    /**
     * Builds a menu popup whose one button sends a plain-text share intent through the system
     * chooser. A new window is made on each call and the caller shows it.
     */
    public PopupWindow popupDisplay() {
        final PopupWindow popupWindow = new PopupWindow(this);


        LayoutInflater inflater = (LayoutInflater) getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.menu, null);

        Button btnShare = view.findViewById(R.id.button1);

        btnShare.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.telderia.system.music.equalizer.bassbooster.virtualizer");
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, "Share using"));
            }
        });

        // Set content view
        popupWindow.setFocusable(true);
        popupWindow.setWidth(LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
        popupWindow.setContentView(view);

        return popupWindow;
    }

    /**
     * Builds the menu for the preset shown in the chooser. Delete asks for confirmation. Edit
     * opens the save dialog filled with the current name, so the user can rename the row and
     * overwrite it with the current settings.
     */
    public PopupWindow popupPresetActions() {
        final PopupWindow popupWindow = new PopupWindow(this);


        LayoutInflater inflater = (LayoutInflater) getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.preset_actions, null);

        ImageButton btnEdit = view.findViewById(R.id.btnEdit);
        ImageButton btnDelete = view.findViewById(R.id.btnDelete);

        btnDelete.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The popup closes as the confirmation appears. Deletion happens only if the user
                // answers Yes.
                showDeleteDialog();
                popupWindow.dismiss();
            }
        });

        btnEdit.setOnClickListener(new View.OnClickListener(){

            public void onClick(View v) {
                v.startAnimation(buttonClick);
                final Dialog dialog = new Dialog(MainActivity.this);
                // Captured when the dialog opens, so it still identifies the row to overwrite
                // while the user types a new name.
                final String oldName = chooser.getText().toString();
                dialog.setContentView(R.layout.save_dialog);

                final TextView txtError = dialog.findViewById(R.id.txtError);
                final EditText txtPresetName = dialog.findViewById(R.id.txtPresetName);
                txtPresetName.setText(oldName);
                txtPresetName.addTextChangedListener(new TextWatcher(){

                    public void afterTextChanged(Editable s) {}

                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {
                        txtError.setVisibility(View.INVISIBLE);
                    }
                });

                Button btn_cancel = dialog.findViewById(R.id.btn_cancel);
                btn_cancel.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                Button btnSavePreset = dialog.findViewById(R.id.btn_save);
                btnSavePreset.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        String name = txtPresetName.getText().toString().trim();
                        Item item = new Select().all().from(Item.class).where("name=?", oldName).executeSingle();
                        // Uses the same full-settings match as the save button.
                        Item duplicateItem = new Select().all().from(Item.class).where("band0=? and band1=? and band2=? and band3=? and band4=? and bb=? and vi=? and eq=?", AS.band0_value, AS.band1_value, AS.band2_value, AS.band3_value, AS.band4_value, AS.bass, AS.virtual, masterVolume.getProgress()).executeSingle();
                        // Accepts when no row matches the current settings, or when the row being
                        // edited already holds exactly these settings. A pure rename with
                        // unchanged bars therefore passes, even though the match query finds a
                        // row. Only a different row with these settings, and the edited row
                        // holding other values, leads to the rejection below.
                        if ((duplicateItem == null) || (
                                item.band0 == AS.band0_value &&
                                        item.band1 == AS.band1_value &&
                                        item.band2 == AS.band2_value &&
                                        item.band3 == AS.band3_value &&
                                        item.band4 == AS.band4_value &&
                                        item.bb.equals(AS.bass + "") &&
                                        item.vi.equals(AS.virtual + "") &&
                                        item.volume == masterVolume.getProgress()
                        )) {
                            Item checkNameItem = new Select().all().from(Item.class).where("name=?", name).executeSingle();
                            // Keeping the old name is allowed. Any other name that a row already
                            // holds is rejected.
                            if (checkNameItem != null && !oldName.equals(name)) {
                                txtError.setText("This name already exists");
                                txtError.setVisibility(View.VISIBLE);
                            } else {
                                if (!name.isEmpty()) {
                                    // Overwrites the name and every setting of the existing row
                                    // instead of adding a new row.
                                    item.name = name;
                                    item.band0 = (int) AS.band0_value;
                                    item.band1 = (int) AS.band1_value;
                                    item.band2 = (int) AS.band2_value;
                                    item.band3 = (int) AS.band3_value;
                                    item.band4 = (int) AS.band4_value;
                                    item.bb = AS.bass + "";
                                    item.vi = AS.virtual + "";
                                    item.volume = masterVolume.getProgress();
                                    item.save();
                                    // This relies on presetIndex still pointing at the old name's
                                    // slot, which holds as long as the chooser and the index move
                                    // together.
                                    presets.set(presetIndex, name);
                                    chooser.setText(name);
                                    dialog.dismiss();
                                }
                                // The menu popup closes once the name check passes, even when an
                                // empty name left the dialog open.
                                popupWindow.dismiss();
                            }
                        } else {
                            txtError.setText("This preset already exists");
                            txtError.setVisibility(View.VISIBLE);
                        }
                    }
                });

                dialog.show();
            }
        });

        // Set content view
        popupWindow.setFocusable(true);
        popupWindow.setWidth(LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
        popupWindow.setContentView(view);

        return popupWindow;
    }

    /**
     * The confirmation cannot be dismissed by back or by an outside touch; only Yes or No close
     * it. Yes deletes the preset named in the chooser at the moment of the press.
     */
    public void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        builder.setMessage("Confirm Delete?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        deletePreset(chooser.getText().toString());
                        dialog.cancel();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * On a volume key, the bar is re-synced to the stream volume. setProgress then fires the bar
     * listener, which sets the same volume again. Calling super lets the key keep its normal
     * handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            masterVolume.setProgress(am.getStreamVolume(AudioManager.STREAM_MUSIC));
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            masterVolume.setProgress(am.getStreamVolume(AudioManager.STREAM_MUSIC));
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Repeats the re-sync on key release, so the bar also follows the stream level after the
     * press.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            masterVolume.setProgress(am.getStreamVolume(AudioManager.STREAM_MUSIC));
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            masterVolume.setProgress(am.getStreamVolume(AudioManager.STREAM_MUSIC));
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Restores what onPause stored. When a key is absent, the defaults are power off, all band
     * levels 0, bass and virtualizer 0, preset index 3 and the name FLAT.
     */
    protected void onResume() {
        super.onResume();
        // The notification follows the restored power flag.
        if (preferences.getBoolean("POWER", false)) {
            btnPower.setImageResource(R.drawable.ic_power_on);
            AS.power = true;
            notificationManager.notify(1345, notification);
        } else {
            btnPower.setImageResource(R.drawable.ic_power_off);
            AS.power = false;
            notificationManager.cancel(1345);
        }
        // The equalizer's enabled state follows power before the levels are applied.
        masterVolume.setProgress(am.getStreamVolume(AudioManager.STREAM_MUSIC));
        eq.setEnabled(AS.power);


        AS.band0_value = (short) preferences.getInt("BAND0", 0);
        AS.band1_value = (short) preferences.getInt("BAND1", 0);
        AS.band2_value = (short) preferences.getInt("BAND2", 0);
        AS.band3_value = (short) preferences.getInt("BAND3", 0);
        AS.band4_value = (short) preferences.getInt("BAND4", 0);

        AS.bass = (short) preferences.getInt("BASS", 0);
        AS.virtual = (short) preferences.getInt("VIRTUAL", 0);
        AS.preset = (short) preferences.getInt("PRESET", 3);

        // Stored levels are turned back into bar positions, for example a stored -300 becomes
        // progress 1200. A changed position triggers the band listener, which also applies the
        // level to eq; a bar already at its position does not, so the levels are applied below.
        band0.setProgress(AS.band0_value + 1500);
        band1.setProgress(AS.band1_value + 1500);
        band2.setProgress(AS.band2_value + 1500);
        band3.setProgress(AS.band3_value + 1500);
        band4.setProgress(AS.band4_value + 1500);
        eq.setBandLevel((short) 0, AS.band0_value);
        eq.setBandLevel((short) 1, AS.band1_value);
        eq.setBandLevel((short) 2, AS.band2_value);
        eq.setBandLevel((short) 3, AS.band3_value);
        eq.setBandLevel((short) 4, AS.band4_value);

        // A stored level of 1 to 3 restores its strength and enables the effect only while power
        // is on. Any other stored value is normalized to 0 and disabled.
        switch (AS.bass) {
            case 1:
                bb.setEnabled(AS.power);
                btnBb.setImageResource(R.drawable.shape_circle_1);
                bb.setStrength((short) 500);
                break;
            case 2:
                bb.setEnabled(AS.power);
                btnBb.setImageResource(R.drawable.shape_circle_2);
                bb.setStrength((short) 750);
                break;
            case 3:
                bb.setEnabled(AS.power);
                btnBb.setImageResource(R.drawable.shape_circle_3);
                bb.setStrength((short) 1000);
                break;
            default:
                btnBb.setImageResource(R.drawable.shape_circle_0);
                bb.setStrength((short) 0);
                bb.setEnabled(false);
                AS.bass = 0;
                break;
        }

        switch (AS.virtual) {
            case 1:
                vi.setEnabled(AS.power);
                btnVi.setImageResource(R.drawable.shape_circle_1);
                vi.setStrength((short) 500);
                break;
            case 2:
                vi.setEnabled(AS.power);
                btnVi.setImageResource(R.drawable.shape_circle_2);
                vi.setStrength((short) 750);
                break;
            case 3:
                vi.setEnabled(AS.power);
                btnVi.setImageResource(R.drawable.shape_circle_3);
                vi.setStrength((short) 1000);
                break;
            default:
                btnVi.setImageResource(R.drawable.shape_circle_0);
                vi.setStrength((short) 0);
                vi.setEnabled(false);
                AS.virtual = 0;
                break;
        }

        // Only the button image is restored here. usePreset is not called, because the band levels
        // come from the stored band keys.
        switch (AS.preset) {
            case 1:
                btnPr.setImageResource(R.drawable.shape_preset_1);
                break;
            case 2:
                btnPr.setImageResource(R.drawable.shape_preset_2);
                break;
            case 3:
                btnPr.setImageResource(R.drawable.shape_preset_3);
                break;
            case 4:
                btnPr.setImageResource(R.drawable.shape_preset_4);
                break;
            case 5:
                btnPr.setImageResource(R.drawable.shape_preset_5);
                break;
            case 6:
                btnPr.setImageResource(R.drawable.shape_preset_6);
                break;
            case 7:
                btnPr.setImageResource(R.drawable.shape_preset_7);
                break;
            case 8:
                btnPr.setImageResource(R.drawable.shape_preset_8);
                break;
            case 9:
                btnPr.setImageResource(R.drawable.shape_preset_9);
                break;
            default:
                AS.preset = 0;
                btnPr.setImageResource(R.drawable.shape_preset_0);
                break;
        }
        // This must follow the setProgress calls above, because the band listeners set the name to
        // CUSTOM whenever a bar moves.
        AS.preset_name = preferences.getString("PRESET_NAME", "FLAT");
        preset_name.setText(AS.preset_name);

        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
    }

    /**
     * Saves the shared settings under the keys onResume reads. commit writes them synchronously
     * before returning, and its result is ignored.
     */
    protected void onPause() {
        super.onPause();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("POWER", AS.power);

        editor.putInt("BAND0", AS.band0_value);
        editor.putInt("BAND1", AS.band1_value);
        editor.putInt("BAND2", AS.band2_value);
        editor.putInt("BAND3", AS.band3_value);
        editor.putInt("BAND4", AS.band4_value);

        editor.putInt("BASS", AS.bass);
        editor.putInt("VIRTUAL", AS.virtual);
        editor.putInt("PRESET", AS.preset);
        editor.putString("PRESET_NAME", AS.preset_name);

        editor.commit();
    }

    /**
     * Cancels every notification this app posted and releases the three effects. After this, the
     * effect fields must not be used.
     */
    protected void onDestroy() {
        super.onDestroy();
        notificationManager.cancelAll();
        eq.release();
        bb.release();
        vi.release();
    }

    /**
     * Back sends the whole task to the background instead of finishing the activity. onDestroy
     * does not run from this key, so the effects keep running.
     */
    public void onBackPressed() {
        moveTaskToBack(true);
    }

    /**
     * Rebuilds the list from every Item row and resets the index to 0. When there are no rows, the
     * chooser shows a placeholder text instead of a name.
     */
    private void loadPresets() {
        presets = new ArrayList<String>();
        List<Item> itemList = new Select().all().from(Item.class).execute();
        for (Item item : itemList) {
            presets.add(item.name);
        }
        presetIndex = 0;
        if (presets.size() > 0) {
            chooser.setText(presets.get(presetIndex));
        } else {
            chooser.setText("No saved presets");
        }
    }

    /**
     * Returns true when a row with this name was found and deleted, and false otherwise;
     * showDeleteDialog does not check the result. On success the list is reloaded, so the chooser
     * returns to the first preset.
     */
    private boolean deletePreset(String name) {
        boolean deleted = true;
        Item item = new Select().from(Item.class).where("name=?", name).executeSingle();
        if (item != null) {
            item.delete();
            item.save();
            loadPresets();
        } else {
            deleted = false;
        }
        return deleted;
    }
}
