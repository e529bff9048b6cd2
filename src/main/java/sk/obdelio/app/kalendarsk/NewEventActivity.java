/*
 * Runs the screen for creating a calendar event or editing one stored event instance: text,
 * all-day flag, start and end, alarm rows, note and repeat rules. onCreate fills the form from a
 * default event, from the database instance found by eventId, day, month, year and casOd, or from
 * saved instance state. After that, the texts of the time and date views are the form's only copy
 * of those values, and convertTimeToCalendar and convertDateToCalendar parse them back. The picker
 * callbacks share pickerId, editedNotificationIndex and the old* fields set when a field is
 * clicked, and they shift the end and all alarms whenever the start moves. Saving runs in a fixed
 * order: onOptionsItemSelected validates and sets opakovanie and trvanieOpakovania, optional
 * exact-alarm and notification permission steps follow, then saveEvent writes on a worker thread
 * and closeActivity returns the instance ID.
 */
package sk.obdelio.app.kalendarsk;

import android.Manifest;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.DialogFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

import sk.obdelio.app.kalendarsk.dailytasks.DailyTasksExecutor;
import sk.obdelio.app.kalendarsk.data.DenMesiacRok;
import sk.obdelio.app.kalendarsk.data.KalendarDataDniMesiace;
import sk.obdelio.app.kalendarsk.data.SpinnerIntervalItem;
import sk.obdelio.app.kalendarsk.data.SpinnerMonthlyIntervalTypeItem;
import sk.obdelio.app.kalendarsk.data.SpinnerRepeatingItem;
import sk.obdelio.app.kalendarsk.data.Udalost;
import sk.obdelio.app.kalendarsk.data.Upozornenie;
import sk.obdelio.app.kalendarsk.data.VlastneOpakovanie;
import sk.obdelio.app.kalendarsk.db.KalendarDBHelper;
import sk.obdelio.app.kalendarsk.utils.AppUtils;
import sk.obdelio.app.kalendarsk.versionpro.ProUtils;

/**
 * Receives onTimeSet and onDateSet from the picker dialog fragments it opens, and
 * onRequestPermissionsResult from its notification permission request.
 */
public class NewEventActivity extends AppCompatActivity implements TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener,
        ActivityCompat.OnRequestPermissionsResultCallback
{
    /**
     * Log tag for the debug lines written in onActivityResult.
     */
    private static final String TAG = "NewEventActivity";

    /**
     * Preference key that switchOffBatteryOptimization sets to true once its dialog has been
     * shown, so that dialog appears at most once.
     */
    private final String IGNORE_BATTERY_OPTIMIZATION_ALREADY_SHOWN = "ignoreBatteryOptimizationAlreadyShown";

    /**
     * Marker value -1 for instanceId and eventId meaning no stored event. It is the default when
     * the intent lacks these extras, and instanceId == DUMMY_ID selects the new-event paths in
     * onCreate and saveEvent.
     */
    private final long DUMMY_ID = -1;
    /**
     * Possible values of updateAnswer. updateRepeatingEvent resets it to UPDATE_ANSWER_CANCEL, its
     * two buttons set the other two, and its onDismiss handler acts only on those two.
     */
    private final int UPDATE_ANSWER_THIS_AND_NEXT = 2;
    private final int UPDATE_ANSWER_ALL = 1;
    private final int UPDATE_ANSWER_CANCEL = 0;

    /** Text udalosti */
    private final String TEXT = "text";
    /** Priznak celodennej udalosti */
    private final String WHOLE_DAY = "wholeDay";
    /** Cas zaciatku udalosti */
    private final String TIME_FROM = "timeFrom";
    /** Datum zaciatku udalosti */
    private final String DATE_FROM = "dateFrom";
    /** Cas konca udalosti */
    private final String TIME_TO = "timeTo";
    /** Datum konca udalosti */
    private final String DATE_TO = "dateTo";
    /** Zoznam casov upozornenia udalosti */
    private final String NOTIFICATION_TIMES = "notificationTimes";
    /** Zoznam dni upozornenia udalosti */
    private final String NOTIFICATION_DATES = "notificationDates";
    /** Typ trvania opakovania udalosti */
    private final String REPEATING_DURATION_TYPE = "repeatingDurationType";
    /** Pocet opakovani udalosti */
    private final String NUMBER_OF_REPEATS = "numberOfRepeats";
    /** Datum maximalneho opakovania udalosti */
    private final String REPEATING_MAX_DATE = "repeatingMaxDate";
    /** Typ opakovania udalosti */
    private final String REPEATING_TYPE = "repeatingType";
    /** Pocet intervalov udalosti */
    private final String INTERVAL_COUNT = "intervalCount";
    /** Interval udalosti */
    private final String INTERVAL = "interval";
    /** Pondelok opakovania udalosti */
    private final String DAY1 = "day1";
    /** Utorok opakovania udalosti */
    private final String DAY2 = "day2";
    /** Streda opakovania udalosti */
    private final String DAY3 = "day3";
    /** Stvrtok opakovania udalosti */
    private final String DAY4 = "day4";
    /** Piatok opakovania udalosti */
    private final String DAY5 = "day5";
    /** Sobota opakovania udalosti */
    private final String DAY6 = "day6";
    /** Nedela opakovania udalosti */
    private final String DAY7 = "day7";
    /** Typ opakovania mesaca udalosti */
    private final String MONTHLY_INTERVAL_TYPE = "monthlyIntervalType";
    /** Index editovaneho upozornenia. Index znamena poradie medzi upozorneniami udalosti, nie ID.
     * Ak nie je, je -1 */
    private final String EDITED_NOTIFICATION_INDEX = "editedNotificationIndex";
    /** ID casoveho alebo datumoveho pickera, ktory vybera datum alebo cas */
    private final String PICKER_ID = "pickerId";
    /** Poznamka udalosti */
    private final String NOTE = "note";
    /** ID instancie udalosti */
    private final String INSTANCE_ID_SAVED_STATE = "instanceIdSavedState";
    /** ID udalosti */
    private final String EVENT_ID_SAVED_STATE = "eventIdSavedState";
    /** Stav parametra casOd */
    private final String TIME_FROM_SAVED_STATE = "timeFromSavedState";

    /**
     * Request code for the exact-alarm settings screen started from onOptionsItemSelected;
     * onActivityResult resumes saving when it sees this code.
     */
    private final int SCHEDULE_EXACT_ALARM_REQUEST = 1;

    /**
     * Request code passed to requestPermissions for POST_NOTIFICATIONS; onRequestPermissionsResult
     * ignores results that carry any other code.
     */
    static final int PERMISSIONS_REQUEST_POST_NOTIFICATIONS_NEW_EVENT_ACTIVITY = 1001;

    /** typ opakovania udalosti */
    Udalost.TypOpakovania opakovanie;
    /** doba trvania opakovania udalosti */
    Udalost.TrvanieOpakovania trvanieOpakovania;

    /** dialog pre vyber moznosti update udalosti (vsetky, tato a dalsie) */
    AlertDialog alertDialog;

    /** odpoved dialogu pre vyber moznosti update udalosti (vsetky, tato a dalsie) */
    private int updateAnswer;

    /**
     * Reference to this activity for the anonymous dialog listeners, inside which this names the
     * listener instead.
     */
    private NewEventActivity activity = this;

    private CountDownLatch latch;

    /**
     * Set to true at the start of saveEvent, and onOptionsItemSelected ignores further save
     * presses while it is set. Within this class it returns to false only when the update dialog
     * of a repeating event is cancelled.
     */
    boolean isSavingPending;

    /**
     * Start and end fields show times as hour:two-digit minute and dates as a weekday abbreviation
     * followed by d.M.y. After onCreate these texts are the only stored copy of the times and are
     * parsed back whenever a value is needed.
     */
    TextView tvCasOd;
    TextView tvDatumOd;
    TextView tvCasDo;
    TextView tvDatumDo;
    TextView tvOpakovanieDo;
    EditText etText;
    SwitchCompat switchAllDayEvent;
    EditText etPoznamka;
    Spinner spinnerOpakovanie;
    RadioButton rbOpakovanieNavzdy;
    RadioButton rbOpakovaniePocet;
    RadioButton rbOpakovanieDo;
    EditText etPocetOpakovani;
    EditText etIntervalCount;
    Spinner spinnerInterval;
    /**
     * Weekday toggles follow the index order returned by
     * KalendarDataDniMesiace.convertCalendar_DAY_OF_WEEK_ToIndex, which is how
     * onOptionsItemSelected and saveEvent find the start weekday in the toggle array.
     */
    ToggleButton tbDayOfWeek1;
    ToggleButton tbDayOfWeek2;
    ToggleButton tbDayOfWeek3;
    ToggleButton tbDayOfWeek4;
    ToggleButton tbDayOfWeek5;
    ToggleButton tbDayOfWeek6;
    ToggleButton tbDayOfWeek7;
    Spinner spinnerMonthlyIntervalType;

    /** button pre pridavanie upozornenia udalosti */
    ImageButton addNotificationButton;

    /** layout zoznamu pre upozornenia udalosti */
    LinearLayout notificationListContainer;

    /** Zoznam pohladov (notification_list_item.xml) jednotlivych upozorneni udalosti */
    ArrayList<View> notificationItemViewList = new ArrayList<>();

    /** den, zvoleny v datepicker dialogu predoslou interakciou */
    private int oldDay;
    /** mesiac, zvoleny v datepicker dialogu predoslou interakciou */
    private int oldMonth;
    /** rok, zvoleny v datepicker dialogu predoslou interakciou */
    private int oldYear;

    /** minuta, zvolena v timepicker dialogu predoslou interakciou */
    private int oldMinute;
    /** hodina, zvolena v timepicker dialogu predoslou interakciou */
    private int oldHour;

    /** ID casoveho alebo datumoveho pickera, ktory vybera datum alebo cas */
    private int pickerId;

    /** Index editovaneho upozornenia. Index znamena poradie medzi upozorneniami udalosti, nie ID.
     * Ak nie je, je -1 */
    int editedNotificationIndex;

    /** den rozvrhu */
    private int day;
    /** mesiac rozvrhu */
    private int month;
    /** rok rozvrhu */
    private int year;

    /** ID instancie udalosti */
    private long instanceId;
    /** ID udalosti */
    private long eventId;
    /** Cas zaciatku udalosti v milisekundach od zaciatku UNIXovej epochy. */
    private long casOd;

    /**
     * Calls AppUtils.setThisCalendarAsMainIfNeeded each time the activity starts, including
     * returns from other screens such as the settings pages opened during saving.
     */
    @Override
    protected void onStart() {
        super.onStart();
        AppUtils.setThisCalendarAsMainIfNeeded(getApplicationContext());
    }

    /**
     * Reads the target day and event keys from the intent, builds the form and its listeners, then
     * fills the form from a default or stored event on first launch, or from savedInstanceState on
     * recreation. Listeners are attached before any values are set, so the later setChecked and
     * setSelection calls reach them and bring the visibility of the repeat groups in line with the
     * data.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The theme is applied before setContentView so the inflated layout uses it.
        setTheme(ProUtils.getApplicationTheme(getApplicationContext()));

        isSavingPending = false;

        // getExtras is used without a null check, so the starting intent must carry extras.
        // Missing ID extras fall back to DUMMY_ID and a missing casOd falls back to 0.
        final Bundle bundle = getIntent().getExtras();
        year = bundle.getInt("year");
        month = bundle.getInt("month");
        day = bundle.getInt("day");
        instanceId = bundle.getLong("instanceId", DUMMY_ID);
        eventId = bundle.getLong("eventId", DUMMY_ID);
        casOd = bundle.getLong("casOd", 0);

        // A real instance ID in the extras means an existing event, which gets the edit title.
        if(instanceId != DUMMY_ID)
        {
            setTitle(R.string.title_activity_existing_event);
        }

        setContentView(R.layout.activity_new_event);

        // Row with the three repeat-duration buttons; the spinnerOpakovanie listener later shows
        // or hides it.
        LinearLayout radioGroupRepeat = (LinearLayout)findViewById(R.id.radioGroupRepeat);

        // skupina pre trvanie opakovania je na zaciatku skryta
        radioGroupRepeat.setVisibility(View.GONE);

        notificationListContainer = (LinearLayout)findViewById(R.id.notificationList);

        addNotificationButton = findViewById(R.id.addNotificationButton);
        // Each press appends one alarm row prefilled with the current start time and date; see
        // createNotificationListItem.
        addNotificationButton.setOnClickListener(view -> {
            createNotificationListItem();
        });

        etText = (EditText)findViewById(R.id.txtText);

        switchAllDayEvent = (SwitchCompat)findViewById(R.id.switchAllDayEvent);
        // The switch only hides or shows the time fields. checkTimeOrder and saveEvent read the
        // all-day flag from the switch itself.
        switchAllDayEvent.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                hideKeyboard();

                SwitchCompat sw = (SwitchCompat)view;
                boolean isOn = sw.isChecked();
                onUpdateCelodennaUdalost(isOn);
            }
        });

        tvCasOd = (TextView)findViewById(R.id.txtOdCas);
        tvCasOd.setOnClickListener(this::onClickTime);
        tvDatumOd = (TextView)findViewById(R.id.txtOdDatum);
        tvDatumOd.setOnClickListener(this::onClickDate);
        tvCasDo = (TextView)findViewById(R.id.txtDoCas);
        tvCasDo.setOnClickListener(this::onClickTime);
        tvDatumDo = (TextView)findViewById(R.id.txtDoDatum);
        tvDatumDo.setOnClickListener(this::onClickDate);

        etPoznamka = (EditText)findViewById(R.id.txtNote);

        rbOpakovanieNavzdy = (RadioButton)findViewById(R.id.rbRepeatForever);
        rbOpakovaniePocet = (RadioButton)findViewById(R.id.rbRepeatCount);
        rbOpakovanieDo = (RadioButton)findViewById(R.id.rbRepeatDate);

        // The three duration buttons are kept mutually exclusive by hand: when one turns on, its
        // listener unchecks the other two. These lambdas read etPocetOpakovani only when they
        // fire. The first setChecked call comes from setTrvanieOpakovania later in onCreate, after
        // that field is assigned below.
        rbOpakovanieNavzdy.setOnCheckedChangeListener((compoundButton, b) -> {
            hideKeyboard();
            if(b)
            {
                rbOpakovaniePocet.setChecked(false);
                rbOpakovanieDo.setChecked(false);
                etPocetOpakovani.clearFocus();
            }
        });

        // Choosing a repeat count moves focus to the count field and asks for the soft keyboard,
        // so the number can be typed at once.
        rbOpakovaniePocet.setOnCheckedChangeListener((compoundButton, b) -> {
            hideKeyboard();
            if(b)
            {
                rbOpakovanieNavzdy.setChecked(false);
                rbOpakovanieDo.setChecked(false);
                etPocetOpakovani.requestFocus();
                ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(etPocetOpakovani, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        rbOpakovanieDo.setOnCheckedChangeListener((compoundButton, b) -> {
            hideKeyboard();
            if(b)
            {
                rbOpakovanieNavzdy.setChecked(false);
                rbOpakovaniePocet.setChecked(false);
                etPocetOpakovani.clearFocus();
            }
        });

        etPocetOpakovani = (EditText)findViewById(R.id.etRepeatCount);
        // Touching the count field also selects the count option. Returning false lets the
        // EditText handle the touch as usual.
        etPocetOpakovani.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                rbOpakovaniePocet.setChecked(true);
                return false;
            }
        });

        etPocetOpakovani.addTextChangedListener(new TextWatcher (){
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            // Parses the whole field after each change. Empty or non-numeric text leaves -1 and
            // changes nothing. For example, typed 0 becomes 1; the setText call re-enters this
            // method once with 1, which passes unchanged.
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
                int newCount = -1;

                try
                {
                    newCount = Integer.valueOf(etPocetOpakovani.getText().toString());
                }
                catch (NumberFormatException ex)
                {
                    // ostava newCount = -1
                }

                // nula nie je povolena, nahradi sa jednotkou
                if(newCount == 0)
                {
                    etPocetOpakovani.setText("1");
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        tvOpakovanieDo = (TextView)findViewById(R.id.tvRepeatEndDate);
        tvOpakovanieDo.setOnClickListener(this::onClickDate);

        spinnerOpakovanie = (Spinner)findViewById(R.id.spinnerOpakovanie);
        // Items come from the static list SpinnerRepeatingItem.spinnerItems. onSaveInstanceState
        // and onOptionsItemSelected read the tag of the selected view as a Udalost.TypOpakovania.
        RepeatingSpinnerAdapter repeatingAdapter = new RepeatingSpinnerAdapter(this, R.layout.spinner_item_text, SpinnerRepeatingItem.spinnerItems);
        repeatingAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerOpakovanie.setAdapter(repeatingAdapter);
        // Hides the keyboard when the spinner is touched. Returning false keeps the normal spinner
        // touch handling; the interval and monthly spinners below do the same.
        spinnerOpakovanie.setOnTouchListener(new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        hideKeyboard();
                        return false;
                    }
                }
        );

        etIntervalCount = (EditText)findViewById(R.id.etIntervalCount);

        spinnerInterval = (Spinner)findViewById(R.id.spinnerInterval);

        // The interval labels live in SpinnerIntervalItem.spinnerItems. The count watcher below
        // rewrites that list in place and then notifies this adapter.
        IntervalSpinnerAdapter intervalSpinnerAdapter = new IntervalSpinnerAdapter(this, R.layout.spinner_item_text, SpinnerIntervalItem.spinnerItems);
        intervalSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerInterval.setAdapter(intervalSpinnerAdapter);
        spinnerInterval.setOnTouchListener(new View.OnTouchListener()
                                              {
                                                  @Override
                                                  public boolean onTouch(View v, MotionEvent event)
                                                  {
                                                      hideKeyboard();
                                                      return false;
                                                  }
                                              }
        );


        etIntervalCount.addTextChangedListener(new TextWatcher (){
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            // As with the repeat count, 0 becomes 1, and any valid number then refills the
            // interval labels for that count. After a 0 the text is read again, so the labels are
            // built for 1, not 0; for text 3, fillInItems receives 3. Empty text gives -1 and
            // leaves the labels as they were.
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
                int newCount = -1;

                try
                {
                    newCount = Integer.valueOf(etIntervalCount.getText().toString());
                }
                catch (NumberFormatException ex)
                {
                    // ostava newCount = -1
                }

                // nula nie je povolena, nahradi sa jednotkou
                if(newCount == 0)
                {
                    etIntervalCount.setText("1");
                }

                if(newCount != -1)
                {
                    // texty poloziek intervalu zavisia od poctu intervalov
                    SpinnerIntervalItem.fillInItems(Integer.valueOf(etIntervalCount.getText().toString()));
                    intervalSpinnerAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Groups that both spinner listeners below toggle: intervalGroup for custom repetition,
        // daysGroup for the weekly weekday toggles and monthlyIntervalGroup for the monthly rule
        // spinner.
        final LinearLayout intervalGroup = (LinearLayout)findViewById(R.id.intervalGroup);
        final LinearLayout daysGroup = (LinearLayout)findViewById(R.id.daysGroup);
        final LinearLayout monthlyIntervalGroup = (LinearLayout)findViewById(R.id.monthlyIntervalGroup);

        // Shows the duration row for every repeat type except REPEAT_NEVER, and the custom
        // interval groups only for REPEAT_USER_DEFINED. For custom repetition the inner groups
        // follow the interval currently selected in spinnerInterval, using the same mapping as
        // that spinner's own listener: DAILY and YEARLY show neither group, WEEKLY the weekdays
        // and MONTHLY the monthly type.
        spinnerOpakovanie.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position,      long l)
            {
                if(Udalost.TypOpakovania.REPEAT_NEVER == ((SpinnerRepeatingItem) adapterView.getItemAtPosition(position)).typOpakovania)
                {
                    radioGroupRepeat.setVisibility(View.GONE);
                }
                else
                {
                    radioGroupRepeat.setVisibility(View.VISIBLE);
                }

                if(Udalost.TypOpakovania.REPEAT_USER_DEFINED == ((SpinnerRepeatingItem) adapterView.getItemAtPosition(position)).typOpakovania)
                {
                    intervalGroup.setVisibility(View.VISIBLE);

                    Udalost.Interval interval = ((SpinnerIntervalItem) (spinnerInterval.getSelectedItem())).interval;

                    if(Udalost.Interval.DAILY == interval || Udalost.Interval.YEARLY == interval)
                    {
                        daysGroup.setVisibility(View.GONE);
                        monthlyIntervalGroup.setVisibility(View.GONE);
                    }

                    if(Udalost.Interval.WEEKLY == interval)
                    {
                        daysGroup.setVisibility(View.VISIBLE);
                        monthlyIntervalGroup.setVisibility(View.GONE);
                    }

                    if(Udalost.Interval.MONTHLY == interval)
                    {
                        daysGroup.setVisibility(View.GONE);
                        monthlyIntervalGroup.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    intervalGroup.setVisibility(View.GONE);

                    daysGroup.setVisibility(View.GONE);
                    monthlyIntervalGroup.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Runs whenever the interval changes. It sets the inner groups but not intervalGroup,
        // which only the repeat-type listener controls.
        spinnerInterval.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position,
                                       long l)
            {
                Udalost.Interval interval = ((SpinnerIntervalItem) adapterView.getItemAtPosition(position)).interval;

                if(Udalost.Interval.DAILY == interval || Udalost.Interval.YEARLY == interval)
                {
                    daysGroup.setVisibility(View.GONE);
                    monthlyIntervalGroup.setVisibility(View.GONE);
                }

                if(Udalost.Interval.WEEKLY == interval)
                {
                    daysGroup.setVisibility(View.VISIBLE);
                    monthlyIntervalGroup.setVisibility(View.GONE);
                }

                if(Udalost.Interval.MONTHLY == interval)
                {
                    daysGroup.setVisibility(View.GONE);
                    monthlyIntervalGroup.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        spinnerMonthlyIntervalType = (Spinner)findViewById(R.id.spinnerMonthlyIntervalType);

        // Its item texts depend on the start date. fillInItems is called with the parsed start
        // date in onCreate and again whenever onDateSet changes the start date.
        MonthlyIntervalTypeSpinnerAdapter monthlyIntervalTypeSpinnerAdapter = new MonthlyIntervalTypeSpinnerAdapter(this, R.layout.spinner_item_text, SpinnerMonthlyIntervalTypeItem.spinnerItems);
        monthlyIntervalTypeSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerMonthlyIntervalType.setAdapter(monthlyIntervalTypeSpinnerAdapter);
        spinnerMonthlyIntervalType.setOnTouchListener(new View.OnTouchListener()
              {
                  @Override
                  public boolean onTouch(View v, MotionEvent event)
                  {
                      hideKeyboard();
                      return false;
                  }
              }
        );

        tbDayOfWeek1 = (ToggleButton)findViewById(R.id.dayOfWeek1);
        tbDayOfWeek2 = (ToggleButton)findViewById(R.id.dayOfWeek2);
        tbDayOfWeek3 = (ToggleButton)findViewById(R.id.dayOfWeek3);
        tbDayOfWeek4 = (ToggleButton)findViewById(R.id.dayOfWeek4);
        tbDayOfWeek5 = (ToggleButton)findViewById(R.id.dayOfWeek5);
        tbDayOfWeek6 = (ToggleButton)findViewById(R.id.dayOfWeek6);
        tbDayOfWeek7 = (ToggleButton)findViewById(R.id.dayOfWeek7);

        // ak niesu nastavene premenne zo savedInstanceState
        if(savedInstanceState == null)
        {
            // Default custom repetition, in the argument order used in saveEvent: count 1, DAILY,
            // no weekdays selected, DAY_OF_MONTH, the target day, sequence number 1 and weekday
            // index 1.
            boolean[] selectedDaysOfWeek = new boolean[7];

            VlastneOpakovanie vlastneOpakovanie = new VlastneOpakovanie(1, Udalost.Interval.DAILY, selectedDaysOfWeek, Udalost.MonthlyIntervalType.DAY_OF_MONTH, day, 1, 1);

            Udalost udalost, priorPriebehUdalost;

            ArrayList<Upozornenie> upozornenieList = new ArrayList<>();

            // nova udalost
            if (instanceId == DUMMY_ID)
            {
                // Nastavime alarm na zaciatok udalosti len vtedy ak je to povolene v nastaveniach
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                // A new event starts with one alarm at the default start time only when the
                // new_event_alarm preference holds the with-alarm value. A missing preference
                // counts as without alarm.
                if(pref.getString("new_event_alarm", "new_event_default_without_alarm").equals("new_event_default_with_alarm"))
                {
                    upozornenieList.add(new Upozornenie(0, 0, Udalost.HOUR_DEFAULT, Udalost.MINUTE_DEFAULT, day, month, year));
                }

                // The default event starts and ends at Udalost.HOUR_DEFAULT:MINUTE_DEFAULT on the
                // day from the intent. It does not repeat, and its text and note are empty.
                udalost = new Udalost(DUMMY_ID, 1, "", false, Udalost.HOUR_DEFAULT, Udalost.MINUTE_DEFAULT, day, month, year,
                        Udalost.HOUR_DEFAULT, Udalost.MINUTE_DEFAULT, day, month, year, upozornenieList,
                        Udalost.TypOpakovania.REPEAT_NEVER, Udalost.TrvanieOpakovania.UD_REPEAT_FOREVER, 0,
                        day, month, year, vlastneOpakovanie, "");
            }
            else
            {   // uzivatel chce zmenit existujucu udalost - nacitam data konkretnej instancie udalosti
                KalendarDBHelper dbHelper = new KalendarDBHelper(this);
                // Looks up the instance by event ID, target day and start time casOd; a null
                // result means it was not found.
                priorPriebehUdalost = dbHelper.readInstanceByEventId(eventId, new DenMesiacRok(day, month, year), casOd);

                // When the instance is missing, the form falls back to the default event and an
                // error dialog shows the lookup key. Both IDs are reset to DUMMY_ID, so saving
                // creates a new event instead of updating the missing one.
                if(priorPriebehUdalost == null)
                {
                    // nastavenie prazdnej udalosti
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                    if(pref.getString("new_event_alarm", "new_event_default_without_alarm").equals("new_event_default_with_alarm"))
                    {
                        upozornenieList.add(new Upozornenie(0, 0, Udalost.HOUR_DEFAULT, Udalost.MINUTE_DEFAULT, day, month, year));
                    }

                    udalost = new Udalost(DUMMY_ID, 1, "", false, Udalost.HOUR_DEFAULT, Udalost.MINUTE_DEFAULT, day, month, year,
                            Udalost.HOUR_DEFAULT, Udalost.MINUTE_DEFAULT, day, month, year, upozornenieList, Udalost.TypOpakovania.REPEAT_NEVER,
                            Udalost.TrvanieOpakovania.UD_REPEAT_FOREVER, 0, day, month, year, vlastneOpakovanie, "");

                    String message = getResources().getString(R.string.event) + " " + eventId + "/" + day + "/" + month + "/" + year + "/" + casOd + " " + getResources().getString(R.string.not_found);

                    // The dialog only informs; its OK button does nothing besides closing it.
                    AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(this);
                    alertDialog2.setTitle(getResources().getString(R.string.error));
                    alertDialog2.setMessage(message).setCancelable(true)
                            .setPositiveButton(getResources().getText(R.string.ok),
                                    new DialogInterface.OnClickListener() {

                                @Override public void onClick(DialogInterface dialog, int which) { }

                             });

                    AlertDialog dialog = alertDialog2.create();
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();

                    instanceId = DUMMY_ID;
                    eventId = DUMMY_ID;
                }
                else
                {
                    udalost = priorPriebehUdalost;
                }
            }

            // From here the form is filled from udalost, whichever of the three sources produced
            // it.
            etText.setText(udalost.text);

            switchAllDayEvent.setChecked(udalost.celyDen);

            // skryje alebo zobrazi casove polia podla celodennej udalosti
            onUpdateCelodennaUdalost(switchAllDayEvent.isChecked());

            Calendar casOdCalendar;

            // casOd is read in GMT for all-day events and in the default zone otherwise. The same
            // calendar object is reused for the end below, so both fields use the same zone.
            if(udalost.celyDen)
            {
                casOdCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            }
            else
            {
                casOdCalendar = new GregorianCalendar();
            }

            casOdCalendar.setTimeInMillis(udalost.casOd);
            tvCasOd.setText(Udalost.getCas(casOdCalendar));
            tvDatumOd.setText(Udalost.getDatum(casOdCalendar));

            // Aktualizacia poloziek spinnerMonthlyIntervalType podla datumu zaciatku
            MonthlyIntervalTypeSpinnerAdapter adapter = (MonthlyIntervalTypeSpinnerAdapter)spinnerMonthlyIntervalType.getAdapter();
            // The monthly type labels are built from the start date just written into tvDatumOd,
            // so this has to follow that line.
            adapter.fillInItems(convertDateToCalendar(tvDatumOd));
            adapter.notifyDataSetChanged();

            // The start weekday is read before the calendar is overwritten, because casDoCalendar
            // below is the same object, not a copy.
            int casOdDen = casOdCalendar.get(Calendar.DAY_OF_WEEK);
            Calendar casDoCalendar = casOdCalendar;

            casDoCalendar.setTimeInMillis(udalost.casDo);

            if (udalost.celyDen)
            {
                // For all-day events the end field shows one day before the stored end instant;
                // for example, a stored end on the 11th is shown as the 10th.
                casDoCalendar.add(Calendar.DAY_OF_MONTH, -1);
            }

            tvCasDo.setText(Udalost.getCas(casDoCalendar));
            tvDatumDo.setText(Udalost.getDatum(casDoCalendar));

            // Each stored alarm gets a row. createNotificationListItem prefills the row with the
            // start, and the stored alarm time then replaces it. Alarm instants are read in the
            // device zone even for all-day events.
            for(int i = 0; i < udalost.upozorneniaZoznam.size(); i++)
            {
                View upozorneniaItemView = createNotificationListItem();
                TextView tvNotificationTime = upozorneniaItemView.findViewById(R.id.tvNotificationTime);
                TextView tvNotificationDate = upozorneniaItemView.findViewById(R.id.tvNotificationDate);

                Calendar notificationCalendar = new GregorianCalendar();
                notificationCalendar.setTimeInMillis(udalost.upozorneniaZoznam.get(i).casUpozornenia);

                tvNotificationTime.setText(Udalost.getCas(notificationCalendar));
                tvNotificationDate.setText(Udalost.getDatum(notificationCalendar));
            }

            etPoznamka.setText(udalost.poznamka);

            // Enum values are mapped to spinner positions by the item classes; the selection
            // listeners then adjust group visibility.
            spinnerOpakovanie.setSelection(SpinnerRepeatingItem.getPositionInSpinner(udalost.opakovanie));

            etIntervalCount.setText(String.valueOf(udalost.vlastneOpakovanie.intervalCount));

            spinnerInterval.setSelection(SpinnerIntervalItem.getPositionInSpinner(udalost.vlastneOpakovanie.interval));

            spinnerMonthlyIntervalType.setSelection(SpinnerMonthlyIntervalTypeItem.getPositionInSpinner(udalost.vlastneOpakovanie.monthlyIntervalType));

            // pri novej udalosti sa zaskrtne den v tyzdni zaciatku udalosti
            if(instanceId == DUMMY_ID)
            {
                // casOdDen is the Calendar.DAY_OF_WEEK of the start, so a new event has its start
                // weekday toggled on. Edited events keep their stored weekdays.
                boolean[] concentratedSelectedDaysOfWeek = VlastneOpakovanie.createDaysOfWeekWithOneDaySelected(casOdDen);

                udalost.vlastneOpakovanie.selectedDaysOfWeek = concentratedSelectedDaysOfWeek;
            }

            setDaysOfWeekToggleButtons(udalost.vlastneOpakovanie.selectedDaysOfWeek);

            setTrvanieOpakovania(udalost.trvanieOpakovania);

            // A stored count of 0 is written as 0, which the count watcher immediately turns into
            // 1; any other count is written as is.
            etPocetOpakovani.setText(udalost.pocetOpakovani == 0 ? "0" : "" + udalost.pocetOpakovani);

            // mesiacMaxOpakovania is used as a zero-based month, as GregorianCalendar expects. For
            // the default event the repeat end is the target day itself.
            GregorianCalendar opakovanieDoCalendar = new GregorianCalendar(udalost.rokMaxOpakovania, udalost.mesiacMaxOpakovania, udalost.denMaxOpakovania);

            tvOpakovanieDo.setText(Udalost.getDatum(opakovanieDoCalendar));

            // text udalosti dostane focus a zobrazi sa klavesnica
            etText.requestFocus();

            // requestFocus only moves the cursor; the insets controller call asks the system to
            // show the soft keyboard as well.
            WindowCompat.getInsetsController(getWindow(), etText).show(WindowInsetsCompat.Type.ime());

        }
        else    // obnovenie stavu, tj. savedInstanceState != null
        {
            // Recreation restores every field from the values written by onSaveInstanceState. The
            // start fields are restored before the monthly adapter is refilled, because
            // fillInItems reads tvDatumOd.
            etText.setText(savedInstanceState.getString(TEXT));

            switchAllDayEvent.setChecked(savedInstanceState.getBoolean(WHOLE_DAY));
            onUpdateCelodennaUdalost(switchAllDayEvent.isChecked());

            tvCasOd.setText(savedInstanceState.getString(TIME_FROM));
            tvDatumOd.setText(savedInstanceState.getString(DATE_FROM));

            // Aktualizacia poloziek spinnerMonthlyIntervalType podla datumu zaciatku
            MonthlyIntervalTypeSpinnerAdapter adapter = (MonthlyIntervalTypeSpinnerAdapter)spinnerMonthlyIntervalType.getAdapter();
            adapter.fillInItems(convertDateToCalendar(tvDatumOd));
            adapter.notifyDataSetChanged();

            tvCasDo.setText(savedInstanceState.getString(TIME_TO));
            tvDatumDo.setText(savedInstanceState.getString(DATE_TO));

            ArrayList<String> notificationTimes = savedInstanceState.getStringArrayList(NOTIFICATION_TIMES);
            ArrayList<String> notificationDates  = savedInstanceState.getStringArrayList(NOTIFICATION_DATES);

            // onSaveInstanceState stores null lists when there were no alarm rows, so null here
            // means no rows. Times and dates are parallel lists of the same length.
            if(notificationTimes != null)
            {
                for (int i = 0; i < notificationTimes.size(); i++)
                {
                    View upozorneniaItemView = createNotificationListItem();
                    TextView tvNotificationTime = upozorneniaItemView.findViewById(R.id.tvNotificationTime);
                    tvNotificationTime.setText(notificationTimes.get(i));
                    TextView tvNotificationDate = upozorneniaItemView.findViewById(R.id.tvNotificationDate);
                    tvNotificationDate.setText(notificationDates.get(i));
                }
            }

            etPoznamka.setText(savedInstanceState.getString(NOTE));

            // Enum values were saved as getValue() ints and are converted back with valueOf(int).
            spinnerOpakovanie.setSelection(SpinnerRepeatingItem.getPositionInSpinner(Udalost.TypOpakovania.valueOf(savedInstanceState.getInt(REPEATING_TYPE))));

            etIntervalCount.setText(savedInstanceState.getString(INTERVAL_COUNT));

            spinnerInterval.setSelection(SpinnerIntervalItem.getPositionInSpinner(Udalost.Interval.valueOf(savedInstanceState.getInt(INTERVAL))));

            tbDayOfWeek1.setChecked(savedInstanceState.getBoolean(DAY1));
            tbDayOfWeek2.setChecked(savedInstanceState.getBoolean(DAY2));
            tbDayOfWeek3.setChecked(savedInstanceState.getBoolean(DAY3));
            tbDayOfWeek4.setChecked(savedInstanceState.getBoolean(DAY4));
            tbDayOfWeek5.setChecked(savedInstanceState.getBoolean(DAY5));
            tbDayOfWeek6.setChecked(savedInstanceState.getBoolean(DAY6));
            tbDayOfWeek7.setChecked(savedInstanceState.getBoolean(DAY7));

            spinnerMonthlyIntervalType.setSelection(SpinnerMonthlyIntervalTypeItem.getPositionInSpinner(Udalost.MonthlyIntervalType.valueOf(savedInstanceState.getInt(MONTHLY_INTERVAL_TYPE))));

            setTrvanieOpakovania(Udalost.TrvanieOpakovania.valueOf(savedInstanceState.getInt(REPEATING_DURATION_TYPE)));

            etPocetOpakovani.setText(savedInstanceState.getString(NUMBER_OF_REPEATS));

            tvOpakovanieDo.setText(savedInstanceState.getString(REPEATING_MAX_DATE));

            // -1 = inicializacna hodnota pre editedNotificationIndex
            editedNotificationIndex = savedInstanceState.getInt(EDITED_NOTIFICATION_INDEX, -1);
            // pickerId and editedNotificationIndex are restored so that a picker dialog still open
            // across recreation writes its result into the same field.
            pickerId = savedInstanceState.getInt(PICKER_ID, 0);

            // The IDs and casOd come from the saved state, not from the intent, because the
            // not-found path of onCreate may have reset the IDs to DUMMY_ID.
            instanceId = savedInstanceState.getLong(INSTANCE_ID_SAVED_STATE, DUMMY_ID);
            eventId = savedInstanceState.getLong(EVENT_ID_SAVED_STATE, DUMMY_ID);

            casOd = savedInstanceState.getLong(TIME_FROM_SAVED_STATE, 0);
        }
    }

    /**
     * Inflates one alarm row and prefills it with the current start time and date text. It wires
     * the row's time and date to the shared picker handlers, appends the row to the container and
     * to notificationItemViewList, and returns it so callers can overwrite the values. The remove
     * button takes the row out of both lists, which keeps their indexes aligned.
     */
    private View createNotificationListItem()
    {
        View upozorneniaItemView = getLayoutInflater().inflate(R.layout.notification_list_item, null);

        TextView tvNotificationTime = upozorneniaItemView.findViewById(R.id.tvNotificationTime);
        tvNotificationTime.setText(tvCasOd.getText());
        tvNotificationTime.setOnClickListener(this::onClickTime);

        TextView tvNotificationDate = upozorneniaItemView.findViewById(R.id.tvNotificationDate);
        tvNotificationDate.setText(tvDatumOd.getText());
        tvNotificationDate.setOnClickListener(this::onClickDate);

        ImageButton btnRemoveNotification = upozorneniaItemView.findViewById(R.id.btnRemoveNotification);

        btnRemoveNotification.setOnClickListener(view ->
        {
            notificationListContainer.removeView(upozorneniaItemView);
            notificationItemViewList.remove(upozorneniaItemView);
        });

        notificationListContainer.addView(upozorneniaItemView);
        notificationItemViewList.add(upozorneniaItemView);

        return upozorneniaItemView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Stores the form as display strings, enum ints and booleans under the keys declared
        // above, in the shape that the restore branch of onCreate reads back. super is called
        // last, after all custom values are in outState.
        outState.putString(TEXT, etText.getText().toString());

        outState.putBoolean(WHOLE_DAY, switchAllDayEvent.isChecked());

        outState.putString(TIME_FROM, tvCasOd.getText().toString());
        outState.putString(DATE_FROM, tvDatumOd.getText().toString());

        outState.putString(TIME_TO, tvCasDo.getText().toString());
        outState.putString(DATE_TO, tvDatumDo.getText().toString());

        // With no alarm rows, both lists are stored as null, which the restore branch treats as no
        // rows.
        if (notificationItemViewList.isEmpty())
        {
            outState.putStringArrayList(NOTIFICATION_TIMES, null);
            outState.putStringArrayList(NOTIFICATION_DATES, null);
        }
        else
        {
            ArrayList<String> theNotificationTimesList = new ArrayList<>();
            ArrayList<String> theNotificationDateList = new ArrayList<>();

            for (View notificationItem : notificationItemViewList)
            {
                TextView tvNotificationTime = notificationItem.findViewById(R.id.tvNotificationTime);
                theNotificationTimesList.add((String) tvNotificationTime.getText());

                TextView tvNotificationDate = notificationItem.findViewById(R.id.tvNotificationDate);
                theNotificationDateList.add((String) tvNotificationDate.getText());
            }

            outState.putStringArrayList(NOTIFICATION_TIMES, theNotificationTimesList);
            outState.putStringArrayList(NOTIFICATION_DATES, theNotificationDateList);
        }


        outState.putString(NOTE, etPoznamka.getText().toString());

        outState.putInt(REPEATING_TYPE, ((Udalost.TypOpakovania) spinnerOpakovanie.getSelectedView().getTag()).getValue());

        outState.putString(INTERVAL_COUNT, etIntervalCount.getText().toString());
        // Spinner values are read from the tag of the selected view. When the interval or monthly
        // spinner has no selected view, DAILY or DAY_OF_MONTH is stored instead.
        int spinnerIntervalValue = spinnerInterval.getSelectedView() != null ? ((Udalost.Interval) spinnerInterval.getSelectedView().getTag()).getValue() : Udalost.Interval.DAILY.getValue();
        outState.putInt(INTERVAL, spinnerIntervalValue);

        outState.putBoolean(DAY1, tbDayOfWeek1.isChecked());
        outState.putBoolean(DAY2, tbDayOfWeek2.isChecked());
        outState.putBoolean(DAY3, tbDayOfWeek3.isChecked());
        outState.putBoolean(DAY4, tbDayOfWeek4.isChecked());
        outState.putBoolean(DAY5, tbDayOfWeek5.isChecked());
        outState.putBoolean(DAY6, tbDayOfWeek6.isChecked());
        outState.putBoolean(DAY7, tbDayOfWeek7.isChecked());

        int spinnerMonthlyIntervalTypeValue = spinnerMonthlyIntervalType.getSelectedView() != null ? ((Udalost.MonthlyIntervalType) spinnerMonthlyIntervalType.getSelectedView().getTag()).getValue() : Udalost.MonthlyIntervalType.DAY_OF_MONTH.getValue();
        outState.putInt(MONTHLY_INTERVAL_TYPE, spinnerMonthlyIntervalTypeValue);

        outState.putInt(REPEATING_DURATION_TYPE, getTrvanieOpakovania().getValue());

        outState.putString(NUMBER_OF_REPEATS, etPocetOpakovani.getText().toString());

        outState.putString(REPEATING_MAX_DATE, tvOpakovanieDo.getText().toString());

        outState.putInt(EDITED_NOTIFICATION_INDEX, editedNotificationIndex);

        outState.putInt(PICKER_ID, pickerId);

        outState.putLong(INSTANCE_ID_SAVED_STATE, instanceId);
        outState.putLong(EVENT_ID_SAVED_STATE, eventId);
        outState.putLong(TIME_FROM_SAVED_STATE, casOd);

        super.onSaveInstanceState(outState);
    }

    /**
     * @param isCelodenna celodenna vlastnost<br>
     *                    true .. skry casovy parameter<br>
     *                    false .. zobraz casovy parameter<br>
     */
    private void onUpdateCelodennaUdalost(boolean isCelodenna)
    {
        // Only visibility changes. The time texts stay in place, and checkTimeOrder and saveEvent
        // ignore them for all-day events.
        if (isCelodenna)
        {
            tvCasOd.setVisibility(View.GONE);
            tvCasDo.setVisibility(View.GONE);
        }
        else // zobraz
        {
            tvCasOd.setVisibility(View.VISIBLE);
            tvCasDo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens TimePickerDialogFragment for the start, the end or an alarm time. It parses the
     * clicked text to prefill the dialog and keeps that value in oldHour and oldMinute. It also
     * records in pickerId and editedNotificationIndex which field onTimeSet must write. An alarm
     * row is found through the view's parent in notificationItemViewList, so the time view must be
     * a direct child of the row root.
     */
    public void onClickTime(View view)
    {
        hideKeyboard();

        Bundle bundle = new Bundle();

        Calendar converted = convertTimeToCalendar((TextView)view);

        oldHour = converted.get(Calendar.HOUR_OF_DAY);
        oldMinute = converted.get(Calendar.MINUTE);

        bundle.putInt("hour", oldHour);
        bundle.putInt("minute", oldMinute);

        DialogFragment timePicker = new TimePickerDialogFragment();

        bundle.putInt("id", view.getId());
        pickerId = view.getId();

        if(pickerId == R.id.tvNotificationTime)
        {
            editedNotificationIndex =  notificationItemViewList.indexOf((LinearLayout)view.getParent());
        }
        else
        {
            editedNotificationIndex = -1;
        }

        timePicker.setArguments(bundle);
        timePicker.show(getSupportFragmentManager(), "timePicker");
    }

    /**
     * Parses text of the form hour:minute; for example, 9:05 gives HOUR_OF_DAY 9 and MINUTE 5.
     * Only these two fields are meaningful, since the parsed date part is not the event date;
     * callers join them with a date through buildDate. If parsing fails, the calendar keeps the
     * current time.
     */
    Calendar convertTimeToCalendar(TextView textView)
    {
        String timeString = textView.getText().toString();
        Calendar result = new GregorianCalendar();

        try
        {
            Date date = new SimpleDateFormat("H:m").parse(timeString);
            result.setTime(date);
        }
        catch (ParseException ex)
        {

        }

        return result;
    }

    /**
     * The callback method - Metoda pre vybranie hodiny a minuty pouzivatelom v TimePickerDialogFragment dialogovom okne.
     * @param view tu nepouzity argument
     * @param hourOfDay vybrana hodina
     * @param minute vybrana minuta
     */
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute)
    {
        // Finds the target view inside the edited alarm row when editedNotificationIndex is set,
        // otherwise by ID in the activity. Only a change of the start time shifts the end and all
        // alarms, by the difference between the old and new start on the start date. For example,
        // moving the start from 10:00 to 11:30 is 90 minutes, so an end at 12:00 becomes 13:30 and
        // an alarm at 9:45 becomes 11:15.
        TextView textView;

        if(editedNotificationIndex >= 0)
        {
            View upozorneniaItemView = notificationItemViewList.get(editedNotificationIndex);
            textView = upozorneniaItemView.findViewById(pickerId);
        }
        else
        {
            textView = findViewById(pickerId);
        }

        updateTime(textView, hourOfDay, minute);

        if(pickerId == R.id.txtOdCas)
        {
            // ak sa zmenil cas zaciatku, posunie sa koniec a upozornenia o rovnaky rozdiel
            if (hourOfDay != oldHour || minute != oldMinute)
            {
                Calendar calendar = convertDateToCalendar(tvDatumOd);

                oldDay = calendar.get(Calendar.DAY_OF_MONTH);
                oldMonth = calendar.get(Calendar.MONTH);
                oldYear = calendar.get(Calendar.YEAR);

                Date originalDateOd = buildDate(oldHour, oldMinute, oldDay, oldMonth, oldYear);
                Date newDateOd = buildDate(hourOfDay, minute, oldDay, oldMonth, oldYear);

                long difference = newDateOd.getTime() - originalDateOd.getTime();

                updateTimeAndDate(tvCasDo, tvDatumDo, difference);
                updateTimeAndDate(notificationItemViewList, difference);

                // The new start becomes the old value, so a later callback without a new click
                // compares against it.
                oldHour = hourOfDay;
                oldMinute = minute;
            }
        }
    }

    /**
     * Writes the hour without padding and the minutes as two digits (9 and 5 give 9:05), the shape
     * convertTimeToCalendar parses.
     */
    void updateTime(TextView textView, int hourOfDay, int minute)
    {
        textView.setText(hourOfDay  + ":" + String.format("%02d", minute));
    }

    /**
     * Builds the instant in the device's default zone. The month is zero-based as
     * GregorianCalendar expects, and out-of-range fields roll over because the calendar is
     * lenient.
     */
    Date buildDate(int hoursOfDay, int minute, int day, int month, int year)
    {
        GregorianCalendar gregorianCalendar = new GregorianCalendar(year, month, day, hoursOfDay, minute);
        return gregorianCalendar.getTime();
    }

    /**
     * Applies the same shift to every alarm row.
     */
    private void updateTimeAndDate(ArrayList<View> otherNotifications, long difference)
    {
        for (View notification : otherNotifications)
        {
            updateTimeAndDate((TextView) (notification.findViewById(R.id.tvNotificationTime)), (TextView) (notification.findViewById(R.id.tvNotificationDate))
                    , difference);
        }
    }

    /**
     * Rebuilds the instant from a time view and a date view, adds difference in milliseconds and
     * writes both views back. A shift across midnight therefore also changes the date: 23:30 plus
     * 60 minutes becomes 0:30 on the next day.
     */
    private void updateTimeAndDate(TextView time, TextView date, long difference)
    {
        Calendar c = convertTimeToCalendar(time);
        Date timeToUpdate = buildDate(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), convertDateToCalendar(date).get(Calendar.DAY_OF_MONTH),
                convertDateToCalendar(date).get(Calendar.MONTH), convertDateToCalendar(date).get(Calendar.YEAR));
        timeToUpdate.setTime(timeToUpdate.getTime() + difference);

        Calendar updatedCalendar = new GregorianCalendar();
        updatedCalendar.setTime(timeToUpdate);

        updateTime(time, updatedCalendar.get(Calendar.HOUR_OF_DAY), updatedCalendar.get(Calendar.MINUTE));
        updateDate(date, updatedCalendar.get(Calendar.DAY_OF_MONTH), updatedCalendar.get(Calendar.MONTH), updatedCalendar.get(Calendar.YEAR));
    }

    /**
     * Opens DatePickerDialogFragment for the start, end, repeat-end or an alarm date, keeping the
     * same bookkeeping as onClickTime with oldDay, oldMonth and oldYear. Opening the repeat-end
     * date also selects the repeat-until-date option.
     */
    public void onClickDate(View view)
    {
        hideKeyboard();

        Bundle bundle = new Bundle();

        Calendar converted = convertDateToCalendar((TextView)view);
        oldDay = converted.get(Calendar.DAY_OF_MONTH);
        oldMonth = converted.get(Calendar.MONTH);
        oldYear =  converted.get(Calendar.YEAR);

        bundle.putInt("day", oldDay);
        bundle.putInt("month", oldMonth);
        bundle.putInt("year", oldYear);

        DialogFragment datePicker = new DatePickerDialogFragment();

        bundle.putInt("id", view.getId());
        pickerId = view.getId();

        if(pickerId == R.id.tvRepeatEndDate)
        {
            rbOpakovanieDo.setChecked(true);
        }

        if(pickerId == R.id.tvNotificationDate)
        {
            editedNotificationIndex =  notificationItemViewList.indexOf((LinearLayout)view.getParent());
        }
        else
        {
            editedNotificationIndex = -1;
        }

        datePicker.setArguments(bundle);

        datePicker.show(getSupportFragmentManager(), "datePicker");
    }

    Calendar convertDateToCalendar(TextView textView)
    {
        // Drops the first three characters, the weekday abbreviation prefix written by updateDate,
        // and parses the rest as day.month.year. Text ending in 5.3. and a year gives DAY_OF_MONTH
        // 5 and MONTH 2. If parsing fails, the current date is kept.
        String dateString = textView.getText().toString().substring(3); // preskoci skratku dna v tyzdni
        Calendar result = new GregorianCalendar();

        try
        {
            Date date = new SimpleDateFormat("d.M.y").parse(dateString);
            result.setTime(date);
        }
        catch (ParseException ex)
        {

        }

        return result;
    }

    /**
     * The callback method - Metoda pre vybranie datumu pouzivatelom v dialogovom okne.
     * @param view tu nepouzity argument
     * @param newYear nove zadany rok
     * @param newMonth nove zadany mesiac
     * @param newDay nove zadany den
     */
    @Override
    public void onDateSet(DatePicker view, int newYear, int newMonth, int newDay)
    {
        // Writes the chosen date into the target view, found as in onTimeSet. Only a changed start
        // date triggers the follow-ups: the difference between old and new start at one time of
        // day is added to the end and to every alarm, the monthly type labels are rebuilt for the
        // new start, and the weekday toggles are reset to the new start weekday. Moving the start
        // from the 10th to the 12th shifts an end on the 11th to the 13th.
        TextView textView;

        if(editedNotificationIndex >= 0)
        {
            View upozorneniaItemView = notificationItemViewList.get(editedNotificationIndex);
            textView = upozorneniaItemView.findViewById(pickerId);
        }
        else
        {
            textView = findViewById(pickerId);
        }

        updateDate(textView, newDay, newMonth, newYear);

        boolean newDateOfZaciatok = pickerId == R.id.txtOdDatum;

        if(newDateOfZaciatok)
        {
            // ak sa zmenil datum zaciatku, posunie sa koniec a upozornenia o rovnaky rozdiel
            if (newDay != oldDay || newMonth != oldMonth || newYear != oldYear)
            {
                Calendar calendar = convertDateToCalendar(tvCasOd);

                oldHour = calendar.get(Calendar.HOUR_OF_DAY);
                oldMinute = calendar.get(Calendar.MINUTE);

                Date originalDateOd = buildDate(oldHour, oldMinute, oldDay, oldMonth, oldYear);
                Date newDateOd = buildDate(oldHour, oldMinute, newDay, newMonth, newYear);

                long difference = newDateOd.getTime() - originalDateOd.getTime();

                updateTimeAndDate(tvCasDo, tvDatumDo, difference);
                updateTimeAndDate(notificationItemViewList, difference);

                MonthlyIntervalTypeSpinnerAdapter adapter = (MonthlyIntervalTypeSpinnerAdapter) spinnerMonthlyIntervalType.getAdapter();
                adapter.fillInItems(convertDateToCalendar(tvDatumOd));
                adapter.notifyDataSetChanged();

                setDaysOfWeekToggleButtons(VlastneOpakovanie.createDaysOfWeekWithOneDaySelected(convertDateToCalendar(tvDatumOd).get(Calendar.DAY_OF_WEEK)));
            }
        }
    }


    /**
     * Updates state of the day-of-week toggle buttons.
     * @param daysOfWeek - array of state of the day-of-week toggle buttons.
     */
    private void setDaysOfWeekToggleButtons(boolean[] daysOfWeek)
    {
        // The array must hold at least seven entries; entry i drives toggle i+1.
        tbDayOfWeek1.setChecked(daysOfWeek[0]);
        tbDayOfWeek2.setChecked(daysOfWeek[1]);
        tbDayOfWeek3.setChecked(daysOfWeek[2]);
        tbDayOfWeek4.setChecked(daysOfWeek[3]);
        tbDayOfWeek5.setChecked(daysOfWeek[4]);
        tbDayOfWeek6.setChecked(daysOfWeek[5]);
        tbDayOfWeek7.setChecked(daysOfWeek[6]);
    }

    /**
     * Extracts state of the day-of-week toggle buttons.
     * @return array of state of the day-of-week toggle buttons.
     */
    private boolean[] getDaysOfWeekToggleButtons()
    {
        // Builds a new array on each call, with entry i holding toggle i+1, the layout that
        // setDaysOfWeekToggleButtons expects.
        boolean[] daysOfWeek = new boolean[7];

        daysOfWeek[0] = tbDayOfWeek1.isChecked();
        daysOfWeek[1] = tbDayOfWeek2.isChecked();
        daysOfWeek[2] = tbDayOfWeek3.isChecked();
        daysOfWeek[3] = tbDayOfWeek4.isChecked();
        daysOfWeek[4] = tbDayOfWeek5.isChecked();
        daysOfWeek[5] = tbDayOfWeek6.isChecked();
        daysOfWeek[6] = tbDayOfWeek7.isChecked();

        return daysOfWeek;
    }

    /**
     * Nastavi text datumoveho pola vo formate "skratka dna d.M.y".
     * @param textView datumove textove pole
     * @param day den
     * @param month mesiac (od 0)
     * @param year rok
     */
    void updateDate(TextView textView, int day, int month, int year)
    {
        // Starts from the current instant and replaces only the three date fields, then reads the
        // weekday from that calendar, so the abbreviation matches the written date.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.YEAR, year);

        int indexOfDay = KalendarDataDniMesiace.convertCalendar_DAY_OF_WEEK_ToIndex(calendar.get(Calendar.DAY_OF_WEEK));

        // Calendar.MONTH zacina od 0, preto + 1
        textView.setText(KalendarDataDniMesiace.getDayOfWeekShortSmallLetter(indexOfDay) + " " + day + "." + (month + 1) + "." + year);
    }

    /**
     * Returns true when the start instant is not after the end instant, equality included. For
     * all-day checks both instants fall at midnight of their dates, so the time views are never
     * read and may be null. With the same date, a start at 10:00 and an end at 10:00 pass, while
     * an end at 9:59 fails.
     */
    boolean checkTimeOrder(TextView casOd, TextView datumOd, TextView casDo, TextView datumDo, boolean isCelyDen)
    {
        Calendar converted = convertDateToCalendar(datumOd);
        Date timeOd;

        if(isCelyDen)
        {
            timeOd = buildDate(0, 0, converted.get(Calendar.DAY_OF_MONTH), converted.get(Calendar.MONTH), converted.get(Calendar.YEAR));
        }
        else
        {
            Calendar converted2 = convertTimeToCalendar(casOd);
            timeOd = buildDate(converted2.get(Calendar.HOUR_OF_DAY), converted2.get(Calendar.MINUTE), converted.get(Calendar.DAY_OF_MONTH), converted.get(Calendar.MONTH), converted.get(Calendar.YEAR));
        }

        converted = convertDateToCalendar(datumDo);
        Date timeDo;

        if(isCelyDen)
        {
            timeDo = buildDate(0, 0, converted.get(Calendar.DAY_OF_MONTH), converted.get(Calendar.MONTH), converted.get(Calendar.YEAR));
        }
        else
        {
            Calendar converted2 = convertTimeToCalendar(casDo);
            timeDo = buildDate(converted2.get(Calendar.HOUR_OF_DAY), converted2.get(Calendar.MINUTE), converted.get(Calendar.DAY_OF_MONTH), converted.get(Calendar.MONTH), converted.get(Calendar.YEAR));
        }

        // zaciatok nesmie byt po konci
        return timeOd.compareTo(timeDo) <= 0;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.new_event_activity_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handles only the save action. The checks run in this order: text not empty, start not
        // after end, no alarm after the start, no two alarms with the same time and date text, an
        // interval count for custom repetition, the start weekday among the selected weekdays for
        // weekly repetition, then a repeat count or a repeat end not before the start. The first
        // failure shows a message and stops. Success moves on to the permission steps, and every
        // save press returns true.
        int id = item.getItemId();

        if (id != R.id.action_save_event)
        {
            return super.onOptionsItemSelected(item);
        }

        // ukladanie uz prebieha
        if (isSavingPending)
        {
            return true;
        }

        hideKeyboard();

        // text udalosti nesmie byt prazdny
        if(etText.getText().length() == 0)
        {
            AppUtils.showToastOrSnackbar(this, R.string.errorNoText, null);
            return true;
        }

        if(!checkTimeOrder(tvCasOd, tvDatumOd, tvCasDo, tvDatumDo, switchAllDayEvent.isChecked()))
        {
            AppUtils.showToastOrSnackbar(this, R.string.errorEndTimeBeforeBeginTime, null);
            return true;
        }

        // Each alarm is passed as the start and the event start as the end, so an alarm may be at
        // or before the event start but not after it. For all-day events only the dates are
        // compared.
        for(View notificationItem : notificationItemViewList)
        {
            TextView tvNotificationTime = notificationItem.findViewById(R.id.tvNotificationTime);
            TextView tvNotificationDate = notificationItem.findViewById(R.id.tvNotificationDate);

            if(!checkTimeOrder(tvNotificationTime, tvNotificationDate, tvCasOd, tvDatumOd, switchAllDayEvent.isChecked()))
            {
                AppUtils.showToastOrSnackbar(this, -1, getString(R.string.errorBadAlarmTime, tvNotificationTime.getText() + ", " + tvNotificationDate.getText()));
                return true;
            }
        }

        // Compares every row with every later row on their displayed texts. Two rows match only
        // when both the time and the date strings are equal.
        if(notificationItemViewList.size() > 1)
        {
            for (int i = 0; i < notificationItemViewList.size() - 1; i++)
            {
                View firstItem = notificationItemViewList.get(i);

                String time1 = ((TextView) firstItem.findViewById(R.id.tvNotificationTime)).getText().toString();
                String date1 = ((TextView) firstItem.findViewById(R.id.tvNotificationDate)).getText().toString();

                for(int j = i + 1; j < notificationItemViewList.size(); j++)
                {
                    View otherItem = notificationItemViewList.get(j);
                    String time2 = ((TextView) otherItem.findViewById(R.id.tvNotificationTime)).getText().toString();
                    String date2 = ((TextView) otherItem.findViewById(R.id.tvNotificationDate)).getText().toString();

                    if(time1.equals(time2) && date1.equals(date2))
                    {
                        AppUtils.showToastOrSnackbar(this, -1, getString(R.string.errorDuplicatedAlarmTime, time1 + ", " + date1));
                        return true;
                    }
                }
            }
        }

        // opakovanie and trvanieOpakovania are kept in fields because saveEvent reads them later,
        // possibly after a settings screen or a permission dialog.
        opakovanie = (Udalost.TypOpakovania) (spinnerOpakovanie.getSelectedView().getTag());

        if(opakovanie == Udalost.TypOpakovania.REPEAT_USER_DEFINED && etIntervalCount.getText().toString().trim().length() == 0)
        {
            AppUtils.showToastOrSnackbar(this, R.string.errorNoIntervalCount, null);
            return true;
        }

        if((opakovanie == Udalost.TypOpakovania.REPEAT_USER_DEFINED) && ((Udalost.Interval) (spinnerInterval.getSelectedView().getTag())) == Udalost.Interval.WEEKLY)
        {
            Calendar calendar = convertDateToCalendar(tvDatumOd);

            // The index from convertCalendar_DAY_OF_WEEK_ToIndex addresses the same positions as
            // the toggle array.
            int dayOfWeekIndex =  KalendarDataDniMesiace.convertCalendar_DAY_OF_WEEK_ToIndex(calendar.get(Calendar.DAY_OF_WEEK));

            boolean[] daysOfWeek = getDaysOfWeekToggleButtons();

            // den zaciatku udalosti musi byt medzi vybranymi dnami tyzdna
            if (!daysOfWeek[dayOfWeekIndex])
            {
                AppUtils.showToastOrSnackbar(this, R.string.errorWrongDayOfWeekForUserSpecifiedWeeklyRepeating, null);
                return true;
            }
        }

        // The result is null when no duration button is checked.
        trvanieOpakovania = getTrvanieOpakovania();

        if(opakovanie != Udalost.TypOpakovania.REPEAT_NEVER)
        {
            // Duration checks apply only to repeating events; saveEvent later sets non-repeating
            // ones to UD_REPEAT_FOREVER.
            if (trvanieOpakovania == Udalost.TrvanieOpakovania.UD_REPEAT_COUNT && etPocetOpakovani.getText().toString().trim().length() == 0)
            {
                AppUtils.showToastOrSnackbar(this, R.string.errorNoRepeatCount, null);
                return true;
            }

            if (trvanieOpakovania == Udalost.TrvanieOpakovania.UD_REPEAT_MAX_DATE &&
                !checkTimeOrder(null, tvDatumOd, null, tvOpakovanieDo, true))
            {
                AppUtils.showToastOrSnackbar(this, R.string.errorRepeatMaxDateBeforeBeginTime, null);
                return true;
            }
        }

        hideKeyboard();

        // From API level S and with at least one alarm row, exact alarms are checked when
        // AppUtils.setThisCalendarAsMainIfNeededSimple reports this calendar as main. If they
        // cannot be scheduled, a dialog sends the user to the exact-alarm settings screen and
        // saving continues in onActivityResult. In every other case the notification permission
        // step runs at once.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !notificationItemViewList.isEmpty())
        {
            Context context = getApplicationContext();
            boolean isMainCalendar = AppUtils.setThisCalendarAsMainIfNeededSimple(context);

            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

            if(isMainCalendar)
            {
                //is exact alarm permission granted?
                if (!alarmManager.canScheduleExactAlarms())
                {
                    String message = getString(R.string.exact_alarm_not_enabled_after_save_alert_message, getString(R.string.app_name));

                    AlertDialog exactAlarmAlertDialog = new AlertDialog.Builder(this)
                            .setTitle(R.string.exact_alarm_not_enabled_after_save_alert_title)
                            .setMessage(message)
                            .setPositiveButton(getApplicationContext().getResources().getString(R.string.understand), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int i)
                                {
                                    Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);

                                    startActivityForResult(intent, SCHEDULE_EXACT_ALARM_REQUEST);
                                }
                            })
                            .create();

                    exactAlarmAlertDialog.setCanceledOnTouchOutside(false);
                    exactAlarmAlertDialog.show();
                }
                else
                {
                    checkIfNotificationPostingIsGrantedThenSave();
                }
            }
            else
            {
                checkIfNotificationPostingIsGrantedThenSave();
            }
        }
        else
        {
            checkIfNotificationPostingIsGrantedThenSave();
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // After the exact-alarm settings screen, saving continues whatever the user chose there.
        // If exact alarms are now allowed, this calendar is main and calendar access is granted,
        // DailyTasksExecutor.creteEventNotifications is also called with false.
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == SCHEDULE_EXACT_ALARM_REQUEST)
        {
            checkIfNotificationPostingIsGrantedThenSave();

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            {
                AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

                if(alarmManager.canScheduleExactAlarms())
                {
                    boolean isMainCalendar = AppUtils.setThisCalendarAsMainIfNeededSimple(getApplicationContext());
                    Log.d(TAG, "ExactAlarmPermissionStateChangedReceiver: isMainCalendar=" + isMainCalendar);

                    if(isMainCalendar)
                    {
                        if (AppUtils.isCalendarAccessGranted(getApplicationContext()))
                        {
                            Log.d(TAG, "ExactAlarmPermissionStateChangedReceiver: calling DailyTasksExecutor.creteEventNotifications");
                            DailyTasksExecutor.creteEventNotifications(getApplicationContext(), false);
                        }
                    }
                }
            }
        }
    }

    private void checkIfNotificationPostingIsGrantedThenSave()
    {
        // From API level TIRAMISU, an event with alarm rows needs POST_NOTIFICATIONS. Without it,
        // an explanation dialog is shown whose button requests the permission, and saving
        // continues in onRequestPermissionsResult. The two dialogs differ only in their message,
        // chosen by shouldShowRequestPermissionRationale. In all other cases saveEvent runs
        // directly.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            if(!notificationItemViewList.isEmpty())
            {
                // if event has notifications and POST_NOTIFICATIONS permission is not yet granted
                if (AppUtils.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
                {
                    AlertDialog permissionAlertDialog;
                    String message;

                    if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS))
                    {
                        message = getApplicationContext().getResources().getString(R.string.postNotificationsPermissionNeededFirstWarningInNewEventActivity);

                        permissionAlertDialog = new AlertDialog.Builder(this)
                                .setMessage(message)
                                .setPositiveButton(getApplicationContext().getResources().getString(R.string.understand), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int i)
                                    {
                                        ActivityCompat.requestPermissions(activity,
                                                new String[] {Manifest.permission.POST_NOTIFICATIONS},
                                                PERMISSIONS_REQUEST_POST_NOTIFICATIONS_NEW_EVENT_ACTIVITY);
                                    }
                                })
                                .create();
                    }
                    else
                    {
                        message = getApplicationContext().getResources().getString(R.string.postNotificationsPermissionNeededInNewEventActivity);

                        permissionAlertDialog = new AlertDialog.Builder(this)
                                .setMessage(message)
                                .setPositiveButton(getApplicationContext().getResources().getString(R.string.understand), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int i)
                                    {
                                        ActivityCompat.requestPermissions(activity,
                                                new String[] {Manifest.permission.POST_NOTIFICATIONS},
                                                PERMISSIONS_REQUEST_POST_NOTIFICATIONS_NEW_EVENT_ACTIVITY);
                                    }
                                })
                                .create();
                    }

                    permissionAlertDialog.setCanceledOnTouchOutside(false);
                    permissionAlertDialog.show();

                    // saving continues in onRequestPermissionsResult()
                    return;
                }
            }
        }

        // permission already granted, no notifications, or not needed on this API level
        saveEvent();
    }

    /**
     * Handles the result of the post notifications permission request of this activity
     * @param requestCode - request code passed to requestPermissions()
     * @param permissions - requested permissions
     * @param grantResults - grant results for the requested permissions
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // saveEvent runs whether or not the permission was granted. A grant also turns on the
        // notification-related settings through SettingsActivity, and an empty grantResults array
        // counts as not granted.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if(requestCode != PERMISSIONS_REQUEST_POST_NOTIFICATIONS_NEW_EVENT_ACTIVITY)
        {
            return;
        }

        // if is permission granted
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            SettingsActivity.activateAllPostNotificationRelatedSettings(getApplicationContext(), true);
        }

        saveEvent();
    }

    public boolean saveEvent()
    {
        // Turns the form into a Udalost and stores it, relying on opakovanie and trvanieOpakovania
        // set by onOptionsItemSelected. A new event is inserted on a worker thread. An existing
        // non-repeating instance is replaced by delete then create on a worker thread, and a
        // repeating one goes through updateRepeatingEvent. While a worker writes, a non-cancelable
        // saving dialog covers the screen, and completion is posted back to the UI thread, which
        // refreshes MainActivity and closes.
        isSavingPending = true;

        Calendar timeFrom = convertTimeToCalendar(tvCasOd);
        Calendar dateFrom = convertDateToCalendar(tvDatumOd);

        Calendar timeTo = convertTimeToCalendar(tvCasDo);
        Calendar dateTo = convertDateToCalendar(tvDatumDo);
        Calendar dateRepeatTo = convertDateToCalendar(tvOpakovanieDo);

        boolean isCelodennaUdalost = switchAllDayEvent.isChecked();
        boolean areNotifications = !notificationItemViewList.isEmpty();

        // ak udalost sa nebude opakovat, doba trvania opakovania bude nastavena implicitne, teda na REPEAT_FOREVER
        if(opakovanie == Udalost.TypOpakovania.REPEAT_NEVER)
        {
            trvanieOpakovania = Udalost.TrvanieOpakovania.UD_REPEAT_FOREVER;
        }

        VlastneOpakovanie userDefinedRepeatingSettings = null;

        if(opakovanie == Udalost.TypOpakovania.REPEAT_USER_DEFINED)
        {
            // The interval count is parsed without a catch; onOptionsItemSelected has already
            // rejected empty text.
            int intervalRepeatingCount = Integer.valueOf(etIntervalCount.getText().toString());

            Udalost.Interval intervalRepeatingType = ((SpinnerIntervalItem) (spinnerInterval.getSelectedItem())).interval;

            boolean[] intervalRepeatingSelectedDaysOfWeek = getDaysOfWeekToggleButtons();

            Udalost.MonthlyIntervalType monthlyIntervalType = ((SpinnerMonthlyIntervalTypeItem) spinnerMonthlyIntervalType.getSelectedItem()).intervalType;
            // The monthly rule keeps two anchors of the start date: the day of month and which
            // occurrence of its weekday it is within the month. A start on the 15th that is the
            // third such weekday of its month gives 15 and 3.
            int monthlyIntervalDayOfMonth = dateFrom.get(Calendar.DAY_OF_MONTH);
            int monthlyIntervalSequenceNumberInMonth = dateFrom.get(Calendar.DAY_OF_WEEK_IN_MONTH);

            // Weekday index of the start, in the same index order as the toggles.
            int intervalRepeatingDayOfWeek =  KalendarDataDniMesiace.convertCalendar_DAY_OF_WEEK_ToIndex(dateFrom.get(Calendar.DAY_OF_WEEK));

            userDefinedRepeatingSettings = new VlastneOpakovanie(intervalRepeatingCount, intervalRepeatingType, intervalRepeatingSelectedDaysOfWeek, monthlyIntervalType,
                    monthlyIntervalDayOfMonth, monthlyIntervalSequenceNumberInMonth, intervalRepeatingDayOfWeek);
        }

        // numberOfRepeats stays 0 unless the count option is chosen.
        int numberOfRepeats = 0;
        if(trvanieOpakovania == Udalost.TrvanieOpakovania.UD_REPEAT_COUNT)
        {
            numberOfRepeats = Integer.valueOf(etPocetOpakovani.getText().toString());
        }

        // Each alarm row becomes an Upozornenie built from its parsed hour, minute, day, month and
        // year. The first two constructor arguments are 0, as for the default alarm in onCreate.
        ArrayList<Upozornenie> upozorneniaListDB = new ArrayList<>();

        if(areNotifications)
        {
            for(View upozorneniaItemView : notificationItemViewList)
            {
                TextView tvNotificationTime = upozorneniaItemView.findViewById(R.id.tvNotificationTime);
                TextView tvNotificationDate = upozorneniaItemView.findViewById(R.id.tvNotificationDate);
                Calendar upozornenieTimeCal = convertTimeToCalendar(tvNotificationTime);
                Calendar upozornenieDateCal = convertDateToCalendar(tvNotificationDate);
                Upozornenie upozornenie = new Upozornenie(0, 0, upozornenieTimeCal.get(Calendar.HOUR_OF_DAY), upozornenieTimeCal.get(Calendar.MINUTE),
                        upozornenieDateCal.get(Calendar.DAY_OF_MONTH), upozornenieDateCal.get(Calendar.MONTH), upozornenieDateCal.get(Calendar.YEAR));
                upozorneniaListDB.add(upozornenie);
            }
        }

        // The event ID is DUMMY_ID and the instance ID is kept. All-day events store 0:00 for
        // start and end. The max repeat date comes from the repeat-end field only for
        // UD_REPEAT_MAX_DATE; otherwise it is the start date.
        Udalost updatedEvent = new Udalost(DUMMY_ID, instanceId, etText.getText().toString().trim(), isCelodennaUdalost,
                    isCelodennaUdalost ? 0 : timeFrom.get(Calendar.HOUR_OF_DAY), isCelodennaUdalost ? 0 : timeFrom.get(Calendar.MINUTE), dateFrom.get(Calendar.DAY_OF_MONTH),
                    dateFrom.get(Calendar.MONTH), dateFrom.get(Calendar.YEAR),
                    isCelodennaUdalost ? 0 : timeTo.get(Calendar.HOUR_OF_DAY), isCelodennaUdalost ? 0 : timeTo.get(Calendar.MINUTE), dateTo.get(Calendar.DAY_OF_MONTH),
                    dateTo.get(Calendar.MONTH), dateTo.get(Calendar.YEAR),
                    upozorneniaListDB, opakovanie, trvanieOpakovania, numberOfRepeats,
                    trvanieOpakovania == Udalost.TrvanieOpakovania.UD_REPEAT_MAX_DATE ? dateRepeatTo.get(Calendar.DAY_OF_MONTH) : dateFrom.get(Calendar.DAY_OF_MONTH),
                    trvanieOpakovania == Udalost.TrvanieOpakovania.UD_REPEAT_MAX_DATE ? dateRepeatTo.get(Calendar.MONTH) : dateFrom.get(Calendar.MONTH),
                    trvanieOpakovania == Udalost.TrvanieOpakovania.UD_REPEAT_MAX_DATE ? dateRepeatTo.get(Calendar.YEAR) : dateFrom.get(Calendar.YEAR),
                    userDefinedRepeatingSettings, etPoznamka.getText().toString().trim());

        KalendarDBHelper dbHelper = new KalendarDBHelper(this);

        // ak je ID instancie inicialna hodnota, tak je to nova udalost
        if(instanceId == DUMMY_ID)
        {
            // The saving dialog cannot be cancelled, so the form cannot be used while the worker
            // thread writes.
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setMessage(getResources().getString(R.string.saving)).setCancelable(false);
            AlertDialog dialog = alertDialog.create();
            dialog.show();

            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        dbHelper.createEvent(updatedEvent);

                        // Posting to the decor view's queue brings the finishing steps back to the
                        // UI thread, where the dialog can be dismissed and the activity finished.
                        getWindow().getDecorView().getRootView().post(new Runnable() {

                            @Override
                            public void run() {
                                MainActivity.notifyCalendarDataSetChanged();

                                // Clearing the field keeps closeActivity from cancelling a dialog
                                // stored there.
                                NewEventActivity.this.alertDialog = null;

                                dialog.dismiss();

                                closeActivity();
                            }
                        });
                    }
                    catch(Exception ex)
                    {

                    }
                }
            }).start();
        }
        else
        {
            // The prior instance is read again with the same key used in onCreate, to decide how
            // the change is written.
            Udalost priorEvent = dbHelper.readInstanceByEventId(eventId, new DenMesiacRok(day, month, year), casOd);

            // ak je existujuca udalost bez opakovania
            if (priorEvent.opakovanie == Udalost.TypOpakovania.REPEAT_NEVER) {

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setMessage(getResources().getString(R.string.saving)).setCancelable(false);
                AlertDialog dialog = alertDialog.create();
                dialog.show();

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The old event is deleted before the edited copy is inserted, both on
                            // the worker thread.
                            dbHelper.deleteEvent(priorEvent);
                            dbHelper.createEvent(updatedEvent);

                            getWindow().getDecorView().getRootView().post(new Runnable() {
                                @Override
                                public void run() {
                                    MainActivity.notifyCalendarDataSetChanged();

                                    NewEventActivity.this.alertDialog = null;

                                    dialog.dismiss();

                                    closeActivity();
                                }
                            });
                        } catch (Exception ex) {

                        }
                    }
                }).start();
            }
            else
            {
                // A repeating event needs the user's choice of scope before anything is written.
                updateRepeatingEvent(priorEvent, updatedEvent);
            }
        }

        return true;
    }

    /**
     * Hide soft Keyboard
     */
    private void hideKeyboard()
    {
        // Uses the focused view's window token; when no view has focus, nothing is hidden.
        View view = this.getCurrentFocus();

        if (view != null)
        {
            ((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Closes this Activity and returns ID of instance to the caller
     */
    void closeActivity()
    {
        // Reports RESULT_OK with instanceId, which is still DUMMY_ID for a newly created event. A
        // non-null alertDialog is cancelled before finishing.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("instanceId", instanceId);
        setResult(RESULT_OK, returnIntent);

        if(alertDialog != null)
            alertDialog.cancel();

        finish();
    }

    /**
     * Pri zmene opakovanej udalosti sa uzivatel opyta, ci sa zmena tyka vsetkych udalosti,
     * alebo len tejto a buducich udalosti.
     * @param priorEvent povodna udalost z DB
     * @param updatedEvent zmenena udalost
     */
    private void updateRepeatingEvent(Udalost priorEvent, Udalost updatedEvent)
    {
        // kept when the dialog is closed without pressing a button
        updateAnswer = UPDATE_ANSWER_CANCEL;

        // The buttons only record the answer in updateAnswer; the work happens in onDismiss.
        // onDismiss runs after a button closes the dialog and also after a cancel, in which case
        // the answer stays CANCEL and nothing is written. The negative button means all events,
        // the positive one this and future events.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.questionEventEditTitle));
        builder.setMessage(getResources().getString(R.string.questionEventEdit)).setCancelable(true)
                .setNegativeButton(getResources().getText(R.string.allEvents), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateAnswer = UPDATE_ANSWER_ALL;
                    }
                })
                .setPositiveButton(getResources().getText(R.string.thisAndFutureEvents), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateAnswer =  UPDATE_ANSWER_THIS_AND_NEXT;
                    }
                });

            alertDialog = builder.create();
            alertDialog.setCanceledOnTouchOutside(false);
            // Cancelling the dialog, for example with back, ends the pending save so the save
            // action works again.
            alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {

                    // ukladanie bolo zrusene
                    isSavingPending = false;
                }
            });

            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface)
                {
                    if(updateAnswer == UPDATE_ANSWER_ALL)   // zmena vsetkych udalosti
                    {
                        // Replaces the whole series: the prior event is deleted and the edited one
                        // inserted, using a new KalendarDBHelper on the worker thread.
                        AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(NewEventActivity.this);
                        alertDialog2.setMessage(getResources().getString(R.string.saving)).setCancelable(false);
                        AlertDialog savingAlertDialog = alertDialog2.create();
                        savingAlertDialog.show();

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                KalendarDBHelper dbHelper = new KalendarDBHelper(getApplicationContext());
                                dbHelper.deleteEvent(priorEvent);
                                dbHelper.createEvent(updatedEvent);

                                getWindow().getDecorView().getRootView().post(new Runnable() {

                                    @Override
                                    public void run() {
                                        MainActivity.notifyCalendarDataSetChanged();

                                        // alertDialog still holds the dismissed question dialog.
                                        // Clearing it keeps closeActivity from cancelling it,
                                        // which would run the onCancel listener.
                                        alertDialog = null;

                                        savingAlertDialog.dismiss();

                                        closeActivity();
                                    }
                                });
                            } catch (Exception ex) {

                            }
                        }
                    }).start();
                    }

                    if(updateAnswer == UPDATE_ANSWER_THIS_AND_NEXT)  // zmena tejto a buducich udalosti
                    {
                        AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(NewEventActivity.this);
                        alertDialog2.setMessage(getResources().getString(R.string.saving)).setCancelable(false);
                        AlertDialog savingAlertDialog = alertDialog2.create();
                        savingAlertDialog.show();

                        new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    KalendarDBHelper dbHelper = new KalendarDBHelper(getApplicationContext());

                                    // createNewFirstEvent builds an event from the prior one
                                    // before that is deleted. When it returns one, that event is
                                    // stored after the delete, and the edited event is inserted
                                    // last.
                                    Udalost updatedPriorEvent = dbHelper.createNewFirstEvent(priorEvent);

                                    dbHelper.deleteEvent(priorEvent);

                                    if(updatedPriorEvent != null)
                                    {
                                        dbHelper.createEvent(updatedPriorEvent);
                                    }

                                    dbHelper.createEvent(updatedEvent);

                                    getWindow().getDecorView().getRootView().post(new Runnable() {

                                        @Override
                                        public void run() {
                                            MainActivity.notifyCalendarDataSetChanged();

                                            alertDialog = null;

                                            savingAlertDialog.dismiss();

                                            closeActivity();
                                        }
                                    });
                                } catch (Exception ex) {
                                }
                            }
                        }).start();
                    }
                }
            });

        // show is called after both listeners are attached, so every way of closing the dialog
        // reaches them.
        alertDialog.show();
    }

    void setTrvanieOpakovania(Udalost.TrvanieOpakovania trvanieOpakovania)
    {
        // Checks the button for the given duration; that button's listener then unchecks the other
        // two. A value not covered by the three cases changes nothing.
        switch (trvanieOpakovania)
        {
            case UD_REPEAT_FOREVER:
                rbOpakovanieNavzdy.setChecked(true);
                break;

            case UD_REPEAT_COUNT:
                rbOpakovaniePocet.setChecked(true);
                break;

            case UD_REPEAT_MAX_DATE:
                rbOpakovanieDo.setChecked(true);
                break;
        }
    }

    /**
     * Vracia aktualny stav casoveho obdobia opakovania udalosti
     * @return zvolene trvanie opakovania udalosti, alebo null ak nie je ziadne zvolene
     */
    Udalost.TrvanieOpakovania getTrvanieOpakovania()
    {
        // The buttons are tested in a fixed order and the first checked one wins; with none
        // checked, the result is null.
        Udalost.TrvanieOpakovania activeItem = null;

        if(rbOpakovanieNavzdy.isChecked())
        {
            activeItem = Udalost.TrvanieOpakovania.UD_REPEAT_FOREVER;
        }
        else if(rbOpakovaniePocet.isChecked())
        {
            activeItem = Udalost.TrvanieOpakovania.UD_REPEAT_COUNT;
        }
        else if(rbOpakovanieDo.isChecked())
        {
            activeItem = Udalost.TrvanieOpakovania.UD_REPEAT_MAX_DATE;
        }

        return activeItem;
    }

    private void switchOffBatteryOptimization()
    {
        // When the app is subject to battery optimization and the dialog has never been shown, it
        // shows a non-cancelable dialog whose button opens the battery optimization settings. It
        // marks the dialog as shown right away, with a synchronous commit, so the dialog does not
        // appear again even if the button is never pressed.
        Context context = getApplicationContext();
        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);

        if(!pm.isIgnoringBatteryOptimizations(getApplication().getPackageName()))
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            boolean ignoreBatteryOptimizationAlreadyShown = prefs.getBoolean(IGNORE_BATTERY_OPTIMIZATION_ALREADY_SHOWN, false);

            if(!ignoreBatteryOptimizationAlreadyShown)
            {
                AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.switch_off_battery_optimization_title)
                        .setMessage(context.getResources().getString(R.string.switch_off_battery_optimization_message))
                        .setPositiveButton(context.getResources().getString(R.string.switch_off_battery_optimization_button_text), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int i)
                            {
                                activity.showIgnoreBatteryOptimizationSettingsDialog();
                            }
                        })
                        .setCancelable(false)
                        .create();

                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();

                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(IGNORE_BATTERY_OPTIMIZATION_ALREADY_SHOWN, true);
                editor.commit();
            }
        }
    }

    void showIgnoreBatteryOptimizationSettingsDialog()
    {
        // Opens the system screen for battery optimization settings through
        // Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS.
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);

        startActivity(intent);
    }
}
