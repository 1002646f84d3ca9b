/*
 * Lists the account's students for a chosen day, opens one student's classrooms, and walks the
 * user through following a classroom named by a stored classHash. Every server call is a Volley
 * form POST to the same systemVars URL. The requests differ only by their "a" value and payload
 * fields, and each carries the stored logincookie preference as a cookie header. getDay is the
 * hub: the spinner, back press, restart and several response handlers call it, and its answer
 * calls checkAddClassroom, which starts the request chain 7, then 10, or 11 then 8 or 12, then 10
 * or 13. Asynchronous steps share state through fields: activeStudent picks the view, currentDate
 * the day, the static classID the followed classroom, and fNamePassable and lNamePassable the
 * typed child name.
 */
package com.lorletro.ovrhead;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lorletro.ovrhead.Utils.RecyclerViewClass;
import com.lorletro.ovrhead.Utils.RecyclerViewDecorator;
import com.lorletro.ovrhead.adapters.CustomAdaptor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the callback target for CustomAdaptor, through updateItemList and
 * updateListBackground, and for studentClick, through studentClicked, which receives a tapped id
 * and name. Each callback relies on mItems and mAdapter being the pair that getDay installed last.
 */
public class HomeParent extends AppCompatActivity implements CustomAdaptor.UpdateMainClass, studentClick {


    public static final int PERMISSION_REQUEST_CAMERA = 1;
    private static final int CAMERA_REQUEST_CODE = 100;
    private RecyclerView mRecyclerView;
    private CustomAdaptor mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private List<RecyclerViewClass> mItems;
    private TextView mstudentName;
    private ProgressBar ajaxload;
    private Spinner spinner;
    private MyCustomAdapter adapterc;
    private Button deleteStudent;
    private RelativeLayout studentWindow;
    /**
     * Display density read in onCreate; every dp size in this class is multiplied by it, so at
     * density 2.0 the 130 dp list offset becomes 260 px.
     */
    private float dpRatio;
    /**
     * Picks what getDay renders: 0 means the list of all students, and a positive value means the
     * classrooms of the student with that id. deleteStudent also sends it as the studentId.
     */
    private Integer activeStudent = 0;
    private String addclassdets;
    private String gclassroom;
    private String gteacherName;
    /**
     * Holds the value checkAddClassroom last read from the classHash preference. sendPost7 works
     * from its own final copy of its argument, which shadows this field.
     */
    private String classHash;
    /**
     * Overwritten for every child button built in sendPost7, so after that loop it holds the last
     * child's id; each button's click uses its own captured id instead.
     */
    private static int stuID;
    /**
     * Static, so it outlives this activity instance. It is set from the sendPost7 answer and read
     * when the bodies of sendPost8, 10, 11, 12 and 13 are built, and those bodies use it in place
     * of their classroomId argument.
     */
    private static int classID;
    private studentClick studentClickListener;
    private Typeface nunito;
    private Typeface nunitoBold;
    /**
     * Holds 7 dp converted to pixels in onCreate. It is passed to Button.setTextSize(float), which
     * reads its argument as scaled pixels, so at density 2.0 the value 14 gives the dialog buttons
     * 14 sp text.
     */
    private Float pixels;
    /**
     * Set by the name-entry dialogs just before sendPost11 is called. The request bodies of
     * sendPost11 and sendPost8 read this field and lNamePassable, not their own name parameters.
     */
    public String fNamePassable;
    public String lNamePassable;
    private Menu menu;
    private MenuItem firstAndLastName;
    private MenuItem justEmail;
    private BroadcastReceiver networkStateReceiver;

    //Set activeStudent var when student clicked
    public void studentClicked(Integer incomingStudentID, String studentName) {
        // The id is stored before the check. An id of 0 therefore still switches the next getDay
        // back to the student list, even though nothing is redrawn here.
        activeStudent = incomingStudentID;
        if (activeStudent > 0) {
            //show student overlay
            RelativeLayout.LayoutParams cParam = (RelativeLayout.LayoutParams) mRecyclerView.getLayoutParams();
            // Pushes the list down to 187 dp to make room above it for the name shown in
            // mstudentName; at density 3.0 that is 561 px. onBackPressed and deleteStudent restore
            // the 130 dp offset.
            int margin = (int) (187 * dpRatio);
            cParam.setMargins(0, margin, 0, 0);
            mRecyclerView.setLayoutParams(cParam);
            mRecyclerView.requestLayout();

            mstudentName.setText(studentName);
            activeStudent = incomingStudentID;
            // Reloads with activeStudent already set, so the answer is rendered as this student's
            // classrooms rather than the student list.
            getDay();
        }
        Log.v("STUDENT CLICKED", Integer.toString(incomingStudentID));
    }

    /**
     * Created once in onCreate and reused by deleteStudent for its progress notice, so
     * deleteStudent must not run before onCreate.
     */
    private Dialog myDialog;

    //Delete student function
    private void deleteStudent(){
        // Uses the activity-wide dialog as a progress notice. Only the success listener below
        // dismisses it; the error listener just logs, so the notice stays up after a failure.
        myDialog.setContentView(R.layout.dialog_displaymessage);
        myDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView message = myDialog.findViewById(R.id.displaymessage);
        message.setText("Deleting Student");
        myDialog.show();

        // Request a string response from the provided URL.
        RequestQueue queue = systemVars.getRequestQueue(this);
        // Every request in this class posts to this one URL, and the "a" value in getParams tells
        // them apart.
        String url = systemVars.BASE_URL + systemVars.API;

        StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {


            @Override
            public void onResponse(String response) {

                Log.d("Prefrences :", response);

                // Returns the list to its 130 dp offset and to student mode before reloading, the
                // same reset onBackPressed performs. The response body is not inspected, so any
                // answer counts as done.
                RelativeLayout.LayoutParams cParam = (RelativeLayout.LayoutParams) mRecyclerView.getLayoutParams();
                int margin = (int) (130 * dpRatio);
                cParam.setMargins(0, margin, 0, 0);
                mRecyclerView.setLayoutParams(cParam);
                mRecyclerView.requestLayout();
                activeStudent = 0;
                getDay();
                myDialog.dismiss();

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Error.Response", error.toString());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(HomeParent.this);
                String logincookie = prefs.getString("logincookie", "defaultStringIfNothingFound");

                // The sentinel default marks a missing preference. In that case, or when the
                // stored value is empty, the request goes out with Volley's default headers and no
                // cookie.
                if (logincookie.equals("defaultStringIfNothingFound") || logincookie.length() <= 0)
                    return super.getHeaders();

                // Otherwise the stored value is sent as-is in the cookie header. Every request in
                // this class repeats this same header rule.
                Map<String, String> params = new HashMap<String, String>();
                params.put("cookie", logincookie);
                Log.d(" debugging ", "headers--"+params);
                return params;
            }
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // activeStudent is read when Volley builds the body, not when deleteStudent runs,
                // so it must still hold the student being deleted at dispatch time.
                params.put("a", "36");
                params.put("studentId", activeStudent.toString());
                return params;
            }
        };

        // Add the request to the RequestQueue.
        queue.add(sr);
    }

    /**
     * Hides the soft keyboard attached to the given view's window. The root touch listener calls
     * it, so a tap on empty space closes the keyboard.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);

        setContentView(R.layout.home_parent);


        //Setup movement and touch listener
        View rlLayout = findViewById(R.id.homeView);
        // The root view's listener runs only for touches that no child consumed. Returning true
        // claims the rest of that gesture for the root view.
        rlLayout.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v,MotionEvent event)
            {
                hideKeyboard(v);
                return true;
            }
        });


        // Must exist before the delete button below can reach deleteStudent.
        myDialog = new Dialog(this);


        //Set textsize
        pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());

        //Listen for conection change
        networkStateReceiver = new ConnectionReceiver();
        // Registered with this activity as the context, so ConnectionReceiver hears connectivity
        // changes until onDestroy unregisters it.
        registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        //Set default font
        nunito = Typeface.createFromAsset(this.getAssets(), "nunito_regular.ttf");
        nunitoBold = Typeface.createFromAsset(getAssets(),  "nunito_bold.ttf");

        //Setting up toolbar
        Toolbar myToolbar = findViewById(R.id.my_toolbar);

        setSupportActionBar(myToolbar);
        // Replaces the default overflow icon with the menu2 drawable.
        myToolbar.setOverflowIcon(ContextCompat.getDrawable(this, R.drawable.menu2));

        setSupportActionBar(myToolbar);

        //Setup recycler view
        mRecyclerView = findViewById(R.id.recycler_view);
        // Fixed size tells the RecyclerView that its own bounds do not depend on adapter contents,
        // so adding or removing rows does not force a relayout of the parent.
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        //Setup Decoration on recycler view
        mRecyclerView.addItemDecoration(new RecyclerViewDecorator(this));

        mstudentName = findViewById(R.id.childName);
        studentWindow = findViewById(R.id.students);

        ajaxload = findViewById(R.id.ajaxprogress);
        dpRatio = this.getResources().getDisplayMetrics().density;

        //Handler for delete student
        deleteStudent = findViewById(R.id.deleteStudent);
        // Deletion needs confirmation: only the delete button of this dialog calls deleteStudent,
        // which acts on whatever activeStudent holds at that moment.
        deleteStudent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(HomeParent.this);
                dialog.setContentView(R.layout.dialog_deletestudent);
                dialog.setTitle("Delete Account");
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                Button delete = dialog.findViewById(R.id.delete_student);
                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dismissed first, so this confirmation dialog and the progress dialog
                        // that deleteStudent shows are never on screen together.
                        dialog.dismiss();
                        deleteStudent();
                    }
                });

                Button cancel = dialog.findViewById(R.id.cancelstudentdelete);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });


                dialog.show();
            }
        });

        //Color statusBar
        Window window = this.getWindow();
        // Clearing the translucent flag and asking to draw system bar backgrounds are both needed
        // for setStatusBarColor to take effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this,R.color.Secondary4));

        //Setup spinner
        spinner = findViewById(R.id.spinner);

        //Array of dates for spinner
        // Labels must stay in the same order as the offsets used in onItemSelected. Index n names
        // the weekday n days back, in the device locale, uppercased.
        ArrayList<String> daylist = new ArrayList<String>();
        daylist.add("TODAY");
        daylist.add(getCalculatedDate("EEEE", -1).toUpperCase());
        daylist.add(getCalculatedDate("EEEE", -2).toUpperCase());
        daylist.add(getCalculatedDate("EEEE", -3).toUpperCase());
        daylist.add(getCalculatedDate("EEEE", -4).toUpperCase());

        // Seeds the request date with today in yyyy-MM-dd form, so any getDay that runs before a
        // spinner callback still sends a date.
        currentDate = getCalculatedDate("yyyy-MM-dd", 0);

        //Adapter for spinner
        adapterc = new MyCustomAdapter(getApplicationContext(),R.layout.spinner_item,daylist);
        // Gives the opened spinner list its own row layout, separate from the collapsed
        // spinner_item view.
        adapterc.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinner.setAdapter(adapterc);

        //Listener for spinner
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // The position doubles as the number of days back: position 3 selects the date
                // three days before today, matching the label at index 3. This listener also runs
                // for the spinner's initial selection at position 0, which is how the screen gets
                // its first getDay.
                currentDate = getCalculatedDate("yyyy-MM-dd", position * -1);
                adapterc.setDefaultPostion(position);
                getDay();
                Log.v("SELECTED DATE", currentDate);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent){}
        });
    }

    @Override
    protected void onRestart(){

        super.onRestart();
        // Refreshes when the activity returns from being stopped, for example after the Settings
        // or scan_QR_code screens started here. The list is redrawn and the getDay answer checks
        // again for a stored classHash.
        getDay();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate; without it Android reports the
        // receiver as leaked when the activity is destroyed.
        unregisterReceiver(networkStateReceiver);
    }

    /**
     * The day that getDay sends, in yyyy-MM-dd form. onCreate sets it to today and the spinner
     * listener moves it.
     */
    private String currentDate;

    //Follow the classroom from a stored classHash, if any
    public void checkAddClassroom()
    {

        // The sentinel default stands for no stored classHash. Only a stored value starts the
        // sendPost7 request.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        classHash = prefs.getString("classHash","defaultStringIfNothingFound");
        if(classHash.equals("defaultStringIfNothingFound"))
        {
            Log.d("Classhash:","Nothing and shitty");
        }
        else
        {
            Log.d("Classhash:", "Exists and is not shitty");
            //do ajax call
            sendPost7(classHash);
        }

    }


    //Load students, or the active student's classrooms, for the selected date
    public void getDay() {


        // Stays visible until the success listener hides it; the error listener leaves it showing.
        ajaxload.setVisibility(View.VISIBLE);

        //Instantiate adapter
        mItems = new ArrayList<>();
        // Installs a fresh empty adapter at once, so rows from another day or mode never stay on
        // screen while the request runs. mItems and mAdapter are replaced together to keep
        // updateItemList working on the displayed list.
        mAdapter = new CustomAdaptor(this, mItems, this);
        mRecyclerView.setAdapter(mAdapter);


        // Request a string response from the provided URL.
        RequestQueue queue = systemVars.getRequestQueue(this.getApplicationContext());
        String url = systemVars.BASE_URL + systemVars.API;

        StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

            //Handler for successful json return
            @Override
            public void onResponse(String response) {

                JSONObject jsonResponse = null;

                // The progress bar is hidden as soon as any successful HTTP answer arrives, before
                // parsing, so it also hides when the body cannot be parsed.
                ajaxload.setVisibility(View.INVISIBLE);

                Log.d("GETTING VIDEOS", response);

                try {
                    // Two levels of try: the outer catch handles a body that is not JSON at all,
                    // and the inner one a missing or mistyped key such as students. Either way the
                    // list cleared before the request stays empty.
                    jsonResponse = new JSONObject(response);

                    try {

                        //Display all students associated with account.
                        JSONArray studentsArray = jsonResponse.getJSONArray("students");

                        String studentFirstName;
                        String studentLastName;
                        Integer studentID;
                        Integer studentVideoCount;
                        Integer studentNewVideoCount;

                        Log.d("ACTIVE STUDENT", Integer.toString(activeStudent));
                        // Student mode. Rows built here pass 0 as the last RecyclerViewClass
                        // argument, where classroom rows pass their classId.
                        if (activeStudent == 0) {

                            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ironman);
                            Bitmap roundIcon = getRoundedShape(icon);
                            BitmapDrawable iconDrawable = new BitmapDrawable(getResources(),roundIcon);

                            //Instantiate adapter
                            mItems = new ArrayList<>();


                            //Check for no kids
                            if(studentsArray.length() == 0){
                                // With no students, noKidsYet chooses between the one-time welcome
                                // dialog and checkAddClassroom; with students, checkAddClassroom
                                // runs at once. Its request is only queued here, so the rows below
                                // are built before its answer arrives.
                                noKidsYet();
                            }
                            else{
                                //Check for classHash and send if exists
                                checkAddClassroom();
                            }


                            for (int i = 0; i < studentsArray.length(); i++) {
                                //Go through and display no or all kids
                                JSONObject jsonStudent = studentsArray.getJSONObject(i);

                                studentFirstName = jsonStudent.getString("fname");
                                studentLastName = jsonStudent.getString("lname");
                                studentID = jsonStudent.getInt("studentId");
                                studentVideoCount = jsonStudent.getInt("videoCount");
                                // Every student must have integer videoCount and videoCountNew
                                // values. If one is missing, the inner catch ends the loop before
                                // the adapter below is installed, so none of the rows built so far
                                // appear.
                                studentNewVideoCount = jsonStudent.getInt("videoCountNew");

                                // The title joins fname and lname with one space; fname "A" and
                                // lname "B" give "A B". The row also carries the student id, both
                                // video counts and the date that was requested.
                                mItems.add(i,new RecyclerViewClass(studentFirstName + " " + studentLastName, studentID, studentVideoCount, studentNewVideoCount, currentDate, 0));
                            }

                            //Adapter for students
                            mAdapter = new CustomAdaptor(HomeParent.this, mItems, HomeParent.this);
                            // The new adapter is built over the list just filled, keeping the
                            // mItems and mAdapter pair consistent for the adapter callbacks.
                            mRecyclerView.setAdapter(mAdapter);
                        }

                        //If activeStudent already set, show classes attached to that studentID
                        else {

                            // Classroom mode: the whole student array is scanned and only the
                            // entry whose studentId equals activeStudent is rendered. If no entry
                            // matches, the list cleared at the start stays empty.
                            for (int i = 0; i < studentsArray.length(); i++) {
                                //Go through and display only selected studentID
                                JSONObject jsonStudent = studentsArray.getJSONObject(i);
                                studentID = jsonStudent.getInt("studentId");

                                Log.d("ACTIVE STUDENT", Integer.toString(activeStudent)+ " " + Integer.toString(studentID));
                                // Integer.equals compares values, so the match holds for any id,
                                // not only for the small values Java caches as shared boxed
                                // instances.
                                if (studentID.equals(activeStudent)) {

                                    JSONArray classroomArray = jsonStudent.getJSONArray("classRooms");
                                    String classRoomName;
                                    Integer classRoomID;
                                    Integer classVideoCount;
                                    Integer classVideoCountNew;

                                    //Instantiate adapter
                                    mItems = new ArrayList<>();

                                    Log.d("CLASSROOM COUNT", Integer.toString(classroomArray.length()));
                                    for (int j = 0; j < classroomArray.length(); j++) {

                                        JSONObject jsonClass = classroomArray.getJSONObject(j);
                                        classRoomName = jsonClass.getString("className");
                                        classRoomID = jsonClass.getInt("classId");
                                        classVideoCount = jsonClass.getInt("videoCount");
                                        // A classroom missing one of these four keys throws, and
                                        // the inner catch stops before this student's adapter is
                                        // installed.
                                        classVideoCountNew = jsonClass.getInt("videoCountNew");

                                        Log.d("CLASSNAME", classRoomName);
                                        // Classroom rows carry activeStudent as their student id
                                        // and the classId as their last argument.
                                        mItems.add(j,new RecyclerViewClass(classRoomName, activeStudent, classVideoCount, classVideoCountNew, currentDate, classRoomID));
                                    }

                                    //Adapter for classrooms
                                    mAdapter = new CustomAdaptor(HomeParent.this, mItems, HomeParent.this);
                                    mRecyclerView.setAdapter(mAdapter);

                                }
                            }

                            // Runs on every reload in this mode as well, so a stored classHash is
                            // followed up whichever view is showing.
                            checkAddClassroom();
                        }
                    }
                    catch (JSONException e){
                        e.printStackTrace();
                    }

                }
                catch (JSONException e){
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Only logs; the progress bar and the emptied list remain as they are.
                Log.d("Error.Response", error.toString());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                String logincookie = prefs.getString("logincookie", "defaultStringIfNothingFound");

                // Same cookie rule as in deleteStudent: without a stored login cookie the default
                // headers are used.
                if (logincookie.equals("defaultStringIfNothingFound") || logincookie.length() <= 0)
                    return super.getHeaders();

                HashMap<String, String> params = new HashMap<String, String>();
                params.put("cookie", logincookie);
                Log.d(" debugging ", "headers--"+params);
                return params;
            }
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // currentDate is read when Volley builds the body, so a date change made before
                // dispatch goes into this request.
                params.put("a", "9");
                params.put("date",currentDate);
                return params;
            }
        };

        // Add the request to the RequestQueue.
        queue.add(sr);



    }


    //Get dates on spinner
    public static String getCalculatedDate(String dateFormat, int days) {
        // Adds the day offset to the current local time and formats the result with the default
        // locale, so weekday names follow the device language. Adding to DAY_OF_YEAR carries
        // across month and year boundaries: an offset of -1 on the first day of a month gives the
        // last day of the previous month.
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat s = new SimpleDateFormat(dateFormat);
        cal.add(Calendar.DAY_OF_YEAR, days);
        return s.format(new Date(cal.getTimeInMillis()));
    }

    //Check camera permission
    private boolean haveCameraPermission() {

        //Below SDK 23 the permission is granted at install time
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            return true;
        }

        //SDK 23 and up: check the runtime permission
        if (checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
        {
            return false;
        }
        else {
            return true;
        }

    }


    //Override menu function
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {


        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.parent_menu, menu);

        // Both items are kept in fields. onStart invalidates the menu each time, so these
        // references always point at the latest inflation.
        firstAndLastName = menu.findItem(R.id.firstAndLastName);
        justEmail   = menu.findItem(R.id.justEmail);

        String userFirstName;
        String userLastName;
        String usersEmail;


        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Missing preferences fall back to the sentinel strings, which then appear uppercased as
        // the titles.
        userFirstName = prefs.getString("firstname","defaultStringIfNothingFound");
        userLastName = prefs.getString("lastname","DefaultStringIfNothingFound");
        usersEmail = prefs.getString("username","defaultStringIfNothingFound");

        String newTitle = userFirstName + " " + userLastName;
        newTitle = newTitle.toUpperCase();
        String justEmailTitle = usersEmail.toUpperCase();

        Log.d("newTitles:",newTitle + "\n" + justEmail);

        // A white ForegroundColorSpan over the full length colors the title text whatever text
        // color the menu theme uses.
        SpannableString spanString = new SpannableString(newTitle+ "");
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.White));
        spanString.setSpan(foregroundColorSpan,  0, spanString.length(), 0);
        firstAndLastName.setTitle(spanString);

        // Disabled so the name line acts as a label that cannot be picked. The email item stays
        // enabled and, having no case of its own, falls through to the superclass when selected.
        firstAndLastName.setEnabled(false);

        SpannableString emailSpanString = new SpannableString(justEmailTitle);
        ForegroundColorSpan emailColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.White));
        emailSpanString.setSpan(emailColorSpan, 0, emailSpanString.length(), 0);
        justEmail.setTitle(emailSpanString);


        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not matched below, including the name and email entries, are passed to the
        // superclass.
        switch (item.getItemId()) {
            case R.id.menu_settings:
                // Starting Settings stops this activity; on return, onRestart reloads the list and
                // onStart rebuilds the menu titles.
                startActivity(new Intent(this, Settings.class));
                this.closeOptionsMenu();
                return true;
            case R.id.menu_logout:
                systemVars obj = new systemVars(this);
                obj.doLogout();
                return true;
            case R.id.menu_QR:
                startActivity(new Intent(this, scan_QR_code.class));
                this.closeOptionsMenu();
                this.closeOptionsMenu();
                return true;
            case R.id.menu_cancel:
                this.closeOptionsMenu();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }




    //Basic back press listener to support toolbar and recyclerview
    @Override
    public void onBackPressed() {

        // super.onBackPressed is never called, so Back does not close this screen. It always
        // returns to student mode with the 130 dp offset, which is 260 px at density 2.0, and
        // reloads.
        RelativeLayout.LayoutParams cParam = (RelativeLayout.LayoutParams) mRecyclerView.getLayoutParams();
        int margin = (int) (130 * dpRatio);
        cParam.setMargins(0, margin, 0, 0);
        mRecyclerView.setLayoutParams(cParam);
        mRecyclerView.requestLayout();
        activeStudent = 0;
        getDay();

        // getDay has just replaced mAdapter with a new CustomAdaptor, so this check reads the
        // long-press state of that new adapter.
        if (mAdapter.getLongPressStatus()) {
            mAdapter.setOnLongPressStatus(false);
        }


    }



    //Crop a bitmap into a circle of profile picture size
    public Bitmap getRoundedShape(Bitmap scaleBitmapImage) {
        // The output is always a square of the profile_pic_size dimension, whatever size the
        // source bitmap has.
        int targetWidth = (int) this.getResources().getDimension(R.dimen.profile_pic_size);
        int targetHeight =(int) this.getResources().getDimension(R.dimen.profile_pic_size);
        // ARGB_8888 keeps an alpha channel, so pixels outside the clip circle stay transparent.
        Bitmap targetBitmap = Bitmap.createBitmap(targetWidth,targetHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(targetBitmap);
        Path path = new Path();
        // The circle is centred at ((w-1)/2, (h-1)/2) with radius min(w, h)/2; for a 96 px square
        // that gives a centre of 47.5 and a radius of 48.
        path.addCircle(((float) targetWidth - 1) / 2,((float) targetHeight - 1) / 2,(Math.min(((float) targetWidth),((float) targetHeight)) / 2),Path.Direction.CCW);
        canvas.clipPath(path);
        // The whole source is stretched into the target square without keeping its aspect ratio,
        // and only the part inside the clip path is drawn.
        canvas.drawBitmap(scaleBitmapImage, new Rect(0, 0,scaleBitmapImage.getWidth(),scaleBitmapImage.getHeight()), new Rect(0, 0,targetWidth,targetHeight), null);
        return targetBitmap;
    }

    @Override
    public void updateItemList(int position) {
        // position must be a valid index in mItems, the list the current adapter was built on, or
        // remove throws. notifyItemRemoved then animates just that row instead of rebinding the
        // whole list.
        mItems.remove(position);
        mAdapter.notifyItemRemoved(position);

    }

    @Override
    public void updateListBackground(int position, boolean status) {
        try {
            // RecyclerView throws IllegalStateException when it is notified while computing a
            // layout or scrolling. In that case this change notice is dropped.
            mAdapter.notifyItemChanged(position);
        } catch (IllegalStateException e) {
            // swallow the error
        }
    }

    //Ajax to look up the classroom for a classHash
    public void sendPost7(String incomingClassHash) {

        // A final local read later by getParams. It shadows the classHash field, which this method
        // never touches.
        final String classHash = incomingClassHash;


        //Logging for classhash
        Log.i("API", "classHash in sendPost7: " + classHash);

        RequestQueue queue = systemVars.getRequestQueue(this);
        String url = systemVars.BASE_URL + systemVars.API;


        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            //Handler for successful json return
            @Override
            public void onResponse(String response) {

                JSONObject jsonResponse = null;
                Log.d("JSON from SendPost7:",response);

                try {
                    jsonResponse = new JSONObject(response);
                    try {

                        // Status 1 carries the classroom and teacher details, and status 0 an
                        // error string that is only logged. Any other status produces no visible
                        // effect.
                        int status = jsonResponse.getInt("status");

                        if(status == 1) {
                            try
                            {
                                Log.d("Made it to:"," if status = 1 try");
                                // classID is set before any dialog opens, because every later step
                                // in the chain reads this static field when building its request.
                                int classroomId = jsonResponse.getInt("classroomId");
                                classID = classroomId;
                                String fname = jsonResponse.getString("fname");
                                gclassroom = jsonResponse.getString("classname");
                                String lname = jsonResponse.getString("lname");
                                gteacherName = fname + " " + lname;
                                // Shared message text for every dialog opened from this answer,
                                // including the name form reached through the not-here button.
                                addclassdets = gteacherName + " has invited you to follow the classroom: " + gclassroom + ". Please provide your child's name.";
                                // getJSONArray throws when yourkids is missing. That lands in the
                                // catch below and no dialog is shown, so the branches that follow
                                // always see a real array.
                                JSONArray yourKids = jsonResponse.getJSONArray("yourkids");

                                Log.d("Variables:",classroomId + ", " + fname + ", " + gclassroom + ", " + lname);

                                if(yourKids!=null) {
                                    Log.d("Made it to:", " if yourkids !=null");
                                    // No linked children yet, so the user goes straight to typing
                                    // a name.
                                    if(yourKids.length() == 0) {
                                        Log.d("Made it to:","if yourkids length = 0");
                                        final Dialog dialog = new Dialog(HomeParent.this);
                                        dialog.setContentView(R.layout.dialog_newstudentname);
                                        TextView tv = dialog.findViewById(R.id.dialog_label_addstudent);
                                        tv.setText("FOLLOW CLASSROOM");
                                        tv.setTypeface(nunitoBold);
                                        TextView dialogDetails = dialog.findViewById(R.id.dialog_details_addstudent);
                                        dialogDetails.setText(addclassdets);
                                        dialogDetails.setTypeface(nunito);
                                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                        Button cancel = dialog.findViewById(R.id.cancel_addstudent);

                                        // Cancelling overwrites the stored classHash with an empty
                                        // string before closing; commit writes it synchronously.
                                        cancel.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {

                                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                                final SharedPreferences.Editor myEditor = prefs.edit();
                                                myEditor.putString("classHash", "");
                                                myEditor.commit();



                                                dialog.dismiss();
                                            }
                                        });
                                        cancel.setTypeface(nunito);

                                        final EditText input_fName = dialog.findViewById(R.id.studentFirstName);
                                        final EditText input_lName = dialog.findViewById(R.id.studentLastName);

                                        Button done = dialog.findViewById(R.id.addnewstudent);
                                        done.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                String sFirstname = input_fName.getText().toString();
                                                String sLastname = input_lName.getText().toString();

                                                // The typed names go into fields because sendPost11,
                                                // and later sendPost8, build their bodies from these
                                                // fields.
                                                fNamePassable = sFirstname;
                                                lNamePassable = sLastname;

                                                //check string for emty value
                                                if((sFirstname.length() > 0) && (sLastname.length() > 0)) {
                                                    // Runs only when both names are filled, and only
                                                    // then is the dialog closed. When one name is empty
                                                    // a matching toast appears; when both are empty no
                                                    // branch matches and the dialog simply stays open.
                                                    Log.d("Params for Sendpost11:",sFirstname + " " + sLastname + " " + classID);
                                                    sendPost11(fNamePassable,lNamePassable,classID);
                                                    Log.d("Lengths:", "Both good :)");
                                                    dialog.dismiss();

                                                }
                                                else if((sLastname.length() == 0) && (sFirstname.length() != 0)) //condition for lname length = 0
                                                {
                                                    Toast.makeText(HomeParent.this, "Please enter your child's last name!", Toast.LENGTH_LONG).show();
                                                    Log.d("Lengths:","Last not long enough");
                                                }
                                                else if((sFirstname.length() == 0) && (sLastname.length() != 0)) //condition for fname length = 0
                                                {
                                                    Toast.makeText(HomeParent.this, "Please enter your child's first name!", Toast.LENGTH_LONG).show();
                                                    Log.d("Lengths:","First not long enough");
                                                }
                                            }




                                        });


                                        dialog.show();
                                    }
                                    else {
                                        // Children are already linked: the dialog offers one
                                        // button per child, plus a not-here button that leads to
                                        // the same name form as above.
                                        Log.d("Made it to:", " else if yourkids length > 0");
                                        final Dialog dialog = new Dialog(HomeParent.this);
                                        // Inflated into a kept View so that buttonTable can be
                                        // filled with child rows after the dialog is built.
                                        LayoutInflater inflater = (LayoutInflater) getApplication().getSystemService(getApplication().LAYOUT_INFLATER_SERVICE);
                                        View dialog_layout = inflater.inflate(R.layout.dialog_studentchoices, null);
                                        dialog.setContentView(dialog_layout);
                                        TextView tv = dialog_layout.findViewById(R.id.dialog_label);
                                        tv.setText("FOLLOW CLASSROOM");
                                        tv.setTypeface(nunitoBold);
                                        TextView dialogDetails = dialog_layout.findViewById(R.id.dialog_details);
                                        dialogDetails.setText(addclassdets);
                                        dialogDetails.setTypeface(nunito);
                                        TableLayout buttonTable = dialog_layout.findViewById(R.id.buttonTable);

                                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                        Button cancel = dialog.findViewById(R.id.cancel_addstudent);
                                        cancel.setTypeface(nunito);
                                        cancel.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {

                                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                                final SharedPreferences.Editor myEditor = prefs.edit();
                                                myEditor.putString("classHash", "");
                                                myEditor.commit();



                                                dialog.dismiss();
                                            }
                                        });

                                        Button notHere = dialog.findViewById(R.id.notHereButton);
                                        notHere.setTypeface(nunito);
                                        notHere.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Closed first so only the name form is visible. The
                                                // form is a new local Dialog that shadows the
                                                // myDialog field, which leaves the deletion notice
                                                // untouched.
                                                dialog.dismiss();

                                                final Dialog myDialog = new Dialog(HomeParent.this);
                                                myDialog.setContentView(R.layout.dialog_newstudentname);
                                                TextView tv = myDialog.findViewById(R.id.dialog_label_addstudent);
                                                tv.setText("FOLLOW CLASSROOM");
                                                tv.setTypeface(nunitoBold);
                                                TextView dialogDetails = myDialog.findViewById(R.id.dialog_details_addstudent);
                                                dialogDetails.setText(addclassdets);
                                                dialogDetails.setTypeface(nunito);
                                                myDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                                // set the custom dialog components - text, image and button
                                                Button myCancel = myDialog.findViewById(R.id.cancel_addstudent);
                                                myCancel.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {

                                                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                                        final SharedPreferences.Editor myEditor = prefs.edit();
                                                        myEditor.putString("classHash", "");
                                                        myEditor.commit();


                                                        myDialog.dismiss();
                                                    }
                                                });

                                                final EditText input_fName = myDialog.findViewById(R.id.studentFirstName);
                                                final EditText input_lName = myDialog.findViewById(R.id.studentLastName);
                                                Button myDone = myDialog.findViewById(R.id.addnewstudent);
                                                myDone.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        String sFirstname = input_fName.getText().toString();
                                                        String sLastname = input_lName.getText().toString();

                                                        fNamePassable = sFirstname;
                                                        lNamePassable = sLastname;

                                                        //check string for emty value
                                                        if((sFirstname.length() > 0) && (sLastname.length() > 0)) {
                                                            // Same rule as the first name form: both names are
                                                            // required, a single missing name gets a toast, and
                                                            // two missing names do nothing.
                                                            Log.d("Params for Sendpost11:",sFirstname + " " + sLastname + " " + classID);
                                                            sendPost11(fNamePassable,lNamePassable,classID);
                                                            Log.d("Lengths:", "Both good :)");
                                                            myDialog.dismiss();

                                                        }
                                                        else if((sLastname.length() == 0) && (sFirstname.length() != 0)) //condition for lname length = 0
                                                        {
                                                            Toast.makeText(HomeParent.this, "Please enter your child's last name!", Toast.LENGTH_LONG).show();
                                                            Log.d("Lengths:","Last not long enough");
                                                        }
                                                        else if((sFirstname.length() == 0) && (sLastname.length() != 0)) //condition for fname length = 0
                                                        {
                                                            Toast.makeText(HomeParent.this, "Please enter your child's first name!", Toast.LENGTH_LONG).show();
                                                            Log.d("Lengths:","First not long enough");
                                                        }
                                                    }




                                                });
                                                myDialog.show();

                                            }
                                        });
                                        // Shown before its rows are added. Rows appended to
                                        // buttonTable afterwards still appear, because the dialog
                                        // displays that same view tree.
                                        dialog.show();

                                        Log.d("Yourkids length",Integer.toString(yourKids.length()));



                                        for(int i=0; i<yourKids.length(); i++) {
                                            Log.d("Got here", "j = " + i);
                                            JSONObject myJsonStudent = yourKids.getJSONObject(i);
                                            String fName = myJsonStudent.getString("studentfname");
                                            String lName = myJsonStudent.getString("studentlname");
                                            // A final local for each iteration, so each button's
                                            // listener posts its own child's id. The tag holds the
                                            // same id and is only read for logging.
                                            final int passableStudentID = myJsonStudent.getInt("studentid");

                                            Log.d("Vars", fName + ", " + lName + ", " + passableStudentID);

                                            stuID=passableStudentID;

                                            TableRow row = new TableRow(dialog_layout.getContext());
                                            Button btnTag = new Button(dialog_layout.getContext());
                                            row.setPadding(0,5,0,5);
                                            // A 60 dp minimum height, which is 120 px at density
                                            // 2.0.
                                            row.setMinimumHeight((int) (60 * dpRatio));
                                            buttonTable.addView(row);
                                            btnTag.setTextSize(pixels);
                                            btnTag.setTag(passableStudentID);
                                            btnTag.setText(fName + " " + lName);
                                            btnTag.setBackground(getResources().getDrawable(R.drawable.rounded_button));
                                            btnTag.setPadding(20,0,20,0);
                                            btnTag.setBackgroundTintList(getResources().getColorStateList(R.color.Secondary4));
                                            btnTag.setTextColor(getResources().getColor(R.color.White));
                                            btnTag.setSingleLine(true);
                                            btnTag.setEllipsize(TextUtils.TruncateAt.END);
                                            btnTag.setTypeface(nunito);

                                            btnTag.setOnClickListener(new View.OnClickListener() {
                                                public void onClick(View v) {
                                                    Log.d("StudentID In Ajax7: ",v.getTag().toString());
                                                    Log.d("Sending to sendpost10:","StudentID: " + passableStudentID + " to Class #: " + classID );
                                                    // Links the chosen existing child to the followed
                                                    // classroom. sendPost10's answer then clears
                                                    // classHash and reloads.
                                                    sendPost10(passableStudentID,classID);
                                                    dialog.dismiss();
                                                }
                                            });
                                            row.addView(btnTag);
                                            // The width is set after addView because TableRow
                                            // supplies the button's layout params when the button
                                            // is added; before that getLayoutParams returns null.
                                            // 270 dp is 810 px at density 3.0.
                                            ViewGroup.LayoutParams btnParams = btnTag.getLayoutParams();
                                            btnParams.width = (int) (270 * dpRatio);
                                            btnTag.setLayoutParams(btnParams);
                                        }

                                    }
                                }
                            }

                            catch(JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        else if (status == 0) {
                            // The error text is only logged; the stored classHash is left in
                            // place.
                            String error = jsonResponse.getString("error");
                            Log.d("Error: ",error);

                        }
                    }

                    catch (JSONException e){
                        e.printStackTrace();
                    }

                }
                catch (JSONException e){
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Error.Response", error.toString());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                String logincookie = prefs.getString("logincookie", "defaultStringIfNothingFound");

                if (logincookie.equals("defaultStringIfNothingFound") || logincookie.length() <= 0)
                    return super.getHeaders();

                HashMap<String, String> params = new HashMap<String, String>();
                params.put("cookie", logincookie);
                Log.d(" debugging ", "headers--"+params);
                return params;
            }
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // Only the hash is sent. The answer supplies classroomId, classname, the teacher's
                // fname and lname, and the yourkids list read above.
                params.put("a", "7");
                params.put("classHash", classHash);
                return params;
            }
        };



        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }

    //Add new student
    public void sendPost8(final String firstname, final String lastname, final int classroomId) {

        Log.d("API", "Params in sendPost8: " + firstname + ", " + lastname + " and ClassRoomID: " + classroomId );

        RequestQueue queue = systemVars.getRequestQueue(this);
        String url = systemVars.BASE_URL + systemVars.API;


        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            //Handler for successful json return
            @Override
            public void onResponse(String response) {

                // Any answer, whatever its content, clears classHash and reloads. commit writes
                // synchronously, so the preference is already updated when getDay starts.
                Log.d("JSON Response Ajax 8:",response);

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                final SharedPreferences.Editor myEditor = prefs.edit();
                myEditor.putString("classHash", "");
                myEditor.commit();
                getDay();


            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Error.Response", error.toString());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                String logincookie = prefs.getString("logincookie", "defaultStringIfNothingFound");

                if (logincookie.equals("defaultStringIfNothingFound") || logincookie.length() <= 0)
                    return super.getHeaders();

                HashMap<String, String> params = new HashMap<String, String>();
                params.put("cookie", logincookie);
                Log.d(" debugging ", "headers--"+params);
                return params;
            }
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // The three body fields come from fNamePassable, lNamePassable and the static
                // classID as they stand at dispatch, not from this method's arguments.
                params.put("a", "8");
                params.put("fname", fNamePassable);
                params.put("lname", lNamePassable);
                params.put("classroomId", Integer.toString(classID));
                return params;
            }
        };



        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }

    //Add to classroom
    public void sendPost10(final int studentID, final int classroomId){

        RequestQueue queue = systemVars.getRequestQueue(this);
        String url = systemVars.BASE_URL + systemVars.API;

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            //Handler for successful json return
            @Override
            public void onResponse(String response) {

                // Same finish as sendPost8: the body is not inspected, classHash is cleared and
                // the list is reloaded.
                Log.d("JSON Response Ajax 10:",response);

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                final SharedPreferences.Editor myEditor = prefs.edit();
                myEditor.putString("classHash", "");
                myEditor.commit();
                getDay();


            }
        }, new Response.ErrorListener() {


            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Error.Response", error.toString());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                String logincookie = prefs.getString("logincookie", "defaultStringIfNothingFound");

                if (logincookie.equals("defaultStringIfNothingFound") || logincookie.length() <= 0)
                    return super.getHeaders();

                HashMap<String, String> params = new HashMap<String, String>();
                params.put("cookie", logincookie);
                Log.d(" debugging ", "headers--"+params);
                return params;
            }
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("a", "10");
                // studentId comes from the argument, but classroomId comes from the static classID
                // rather than from the classroomId argument.
                params.put("studentId",Integer.toString(studentID));
                params.put("classroomId", Integer.toString(classID));
                return params;
            }
        };

        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }

    //Show the welcome dialog on first login, otherwise check for a classHash
    private void noKidsYet(){

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The flag defaults to 2 when absent, so the welcome appears only when the stored value is
        // 1. It is set to 0 before the dialog is shown, so the welcome appears at most once per
        // stored 1.
        Integer flagFirstLoginPrompt = prefs.getInt("FirstLoginPrompt",2);

        Log.d("FirstLoginPrompt: ", flagFirstLoginPrompt.toString());

        if(flagFirstLoginPrompt.equals(1)) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            final SharedPreferences.Editor myEditor = pref.edit();
            myEditor.putInt("FirstLoginPrompt", 0);
            myEditor.commit();


            final Dialog dialog = new Dialog(this);
            dialog.setContentView(R.layout.dialog_welcome);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            Button cancel = dialog.findViewById(R.id.cancel_addstudent);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            Button done = dialog.findViewById(R.id.scanQR);
            done.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Closed before the scanner starts, so it is not left open on return.
                    dialog.dismiss();

                    Intent callQR = new Intent(HomeParent.this,scan_QR_code.class);
                    startActivity(callQR);

                }
            });

            dialog.show();
        }
        else{
            // When the welcome is not shown, the classHash check runs at once.
            checkAddClassroom();

        }


    }

    //Ajax to add a student by name to the classroom
    public void sendPost11(final String fName, final String lName, final int classroomId) {

        RequestQueue queue = systemVars.getRequestQueue(this);
        String url = systemVars.BASE_URL + systemVars.API;


        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            //Handler for successful json return
            @Override
            public void onResponse(String response) {


                JSONObject jsonResponse = null;
                // Copies taken before the loop below declares its own fName and lName, so the
                // not-here handler still sees the typed names.
                final String firstname = fName;
                final String lastname = lName;
                Log.d("JSON Response Ajax 11:",response);

                try {
                    jsonResponse = new JSONObject(response);

                    try {

                        int status = jsonResponse.getInt("status");
                        Log.d("Status of sendPost11:",Integer.toString(status));


                        // Status 0 shows the possiblematches list to choose from; status 1 goes
                        // straight to sendPost8. Any other status does nothing.
                        if(status == 0) {
                            //open dialog with possible names

                            try
                            {
                                JSONArray possibleMatches = jsonResponse.getJSONArray("possiblematches");

                                // getJSONArray throws when possiblematches is missing, so that
                                // case goes to the catch and no dialog appears.
                                if(possibleMatches!=null) {

                                    final Dialog dialog = new Dialog(HomeParent.this);
                                    LayoutInflater inflater = (LayoutInflater) getApplication().getSystemService(getApplication().LAYOUT_INFLATER_SERVICE);
                                    View dialog_layout = inflater.inflate(R.layout.dialog_studentchoices, null);
                                    dialog.setContentView(dialog_layout);
                                    TextView tv = dialog_layout.findViewById(R.id.dialog_label);
                                    tv.setText("FOLLOW CLASSROOM");
                                    tv.setTypeface(nunitoBold);
                                    TextView dialogDetails = dialog_layout.findViewById(R.id.dialog_details);
                                    dialogDetails.setText("This student may have already been added to this classroom. Do you see your child’s name below? If so, just select the student’s name and you will be linked to the classroom.");
                                    dialogDetails.setTypeface(nunito);
                                    TableLayout buttonTable = dialog_layout.findViewById(R.id.buttonTable);

                                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                    Button cancel = dialog.findViewById(R.id.cancel_addstudent);
                                    cancel.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                            final SharedPreferences.Editor myEditor = prefs.edit();
                                            myEditor.putString("classHash", "");
                                            myEditor.commit();



                                            dialog.dismiss();
                                        }
                                    });

                                    Button notHere = dialog.findViewById(R.id.notHereButton);
                                    // Relabelled and recolored here, so the shared layout's
                                    // not-here button offers adding a new student instead.
                                    notHere.setText("NOPE, ADD NEW STUDENT");
                                    notHere.setBackgroundTintList(getResources().getColorStateList(R.color.Main4));
                                    notHere.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                            //add as a new student instead

                                            Log.d("Sending to sendpost10: ","fName: " + firstname + ", + lName: " + lastname + ", classID: " + classroomId);
                                            // Passes the typed names, but sendPost8 builds its
                                            // body from fNamePassable, lNamePassable and classID.
                                            sendPost8(firstname,lastname,classroomId);

                                        }
                                    });






                                    // Equivalent to i < length. An empty array leaves only the
                                    // cancel button and the relabelled button.
                                    for(int i=0; i<=possibleMatches.length()-1; i++) {
                                        JSONObject myStudents = possibleMatches.getJSONObject(i);
                                        final int passableStudentID = myStudents.getInt("studentid");
                                        String fName = myStudents.getString("fname");
                                        String lName = myStudents.getString("lname");


                                        TableRow row = new TableRow(dialog_layout.getContext());
                                        row.setPadding(0,5,0,5);
                                        row.setMinimumHeight((int) (60 * dpRatio));
                                        Button btnTag = new Button(dialog_layout.getContext());
                                        buttonTable.addView(row);
                                        btnTag.setTextSize(pixels);
                                        btnTag.setTag(passableStudentID);
                                        btnTag.setBackground(getResources().getDrawable(R.drawable.rounded_button));
                                        btnTag.setPadding(20,0,20,0);
                                        btnTag.setBackgroundTintList(getResources().getColorStateList(R.color.Secondary4));
                                        btnTag.setTextColor(getResources().getColor(R.color.White));
                                        btnTag.setSingleLine(true);
                                        btnTag.setEllipsize(TextUtils.TruncateAt.END);
                                        btnTag.setTypeface(nunito);

                                        btnTag.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View v) {
                                                Log.d("StudentID In Ajax11: ",v.getTag().toString());
                                                Log.d("Sending to sendpost12:","StudentID: " + passableStudentID + " to Class #: " + classroomId );

                                                // Picking a match continues with sendPost12 for that
                                                // student's id.
                                                sendPost12(passableStudentID,classroomId);
                                                dialog.dismiss();

                                            }
                                        });




                                        btnTag.setText(fName + " " + lName);
                                        row.addView(btnTag);
                                        ViewGroup.LayoutParams btnParams = btnTag.getLayoutParams();
                                        btnParams.width = (int) (270 * dpRatio);
                                        btnTag.setLayoutParams(btnParams);
                                    }


                                    dialog.show();
                                }
                            }

                            catch(JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        else if(status == 1) {
                            Log.d("No possibleMatches",".");


                            Log.d("Passing to SendPost8:",fNamePassable + " " + lNamePassable + " " + classID);
                            // The getDay below runs before sendPost8 answers, so the list reloads
                            // now and again when sendPost8's answer arrives.
                            sendPost8(fNamePassable,lNamePassable,classID);


                            getDay();

                            // Cleared after both requests are queued; sendPost8's own answer
                            // clears it a second time.
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            final SharedPreferences.Editor myEditor = prefs.edit();
                            myEditor.putString("classHash", "");
                            myEditor.commit();

                        }
                    }

                    catch (JSONException e){
                        e.printStackTrace();
                    }

                }
                catch (JSONException e){
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Error.Response", error.toString());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                String logincookie = prefs.getString("logincookie", "defaultStringIfNothingFound");

                if (logincookie.equals("defaultStringIfNothingFound") || logincookie.length() <= 0)
                    return super.getHeaders();

                HashMap<String, String> params = new HashMap<String, String>();
                params.put("cookie", logincookie);
                Log.d(" debugging ", "headers--"+params);
                return params;
            }
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("a", "11");
                params.put("fname", fNamePassable);
                params.put("lname", lNamePassable);
                params.put("classroomId", Integer.toString(classID));
                return params;
            }
        };



        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }

    /**
     * Status 0 lists possible matches. Picking one calls sendPost13 with the picked id and the
     * original studentID, and "not here" links studentID through sendPost10. Status 1 links it
     * through sendPost10, whose answer reloads.
     */
    public void sendPost12(final int studentID, final int classroomId){

        Log.d("API", "Params in sendPost12: " + studentID + ",  and ClassRoomID: " + classroomId );

        RequestQueue queue = systemVars.getRequestQueue(this);
        String url = systemVars.BASE_URL + systemVars.API;


        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            //Handler for successful json return
            @Override
            public void onResponse(String response) {

                JSONObject jsonResponse = null;
                Log.d("JSON Response Ajax 12:",response);

                try {
                    jsonResponse = new JSONObject(response);

                    try {


                        int status = jsonResponse.getInt("status");
                        Log.d("Status of sendPost12:",Integer.toString(status));

                        if(status == 0) {
                            //open dialog with possible names

                            try
                            {
                                JSONArray possibleMatches = jsonResponse.getJSONArray("possiblematches");

                                if(possibleMatches!=null) {
                                    if(possibleMatches!=null) {
                                        final Dialog dialog = new Dialog(HomeParent.this);
                                        LayoutInflater inflater = (LayoutInflater) getApplication().getSystemService(getApplication().LAYOUT_INFLATER_SERVICE);
                                        View dialog_layout = inflater.inflate(R.layout.dialog_studentchoices, null);
                                        dialog.setContentView(dialog_layout);
                                        // This dialog sets only a title; its label and details
                                        // views keep whatever text the layout defines.
                                        dialog.setTitle("Add New Student");
                                        TableLayout buttonTable = dialog_layout.findViewById(R.id.buttonTable);

                                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                        Button cancel = dialog.findViewById(R.id.cancel_addstudent);
                                        cancel.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                                final SharedPreferences.Editor myEditor = prefs.edit();
                                                myEditor.putString("classHash", "");
                                                myEditor.commit();



                                                dialog.dismiss();
                                            }
                                        });

                                        Button notHere = dialog.findViewById(R.id.notHereButton);

                                        notHere.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialog.dismiss();

                                                Log.d("Sending to sendpost10: ","StuID: " + studentID + ", + classID: " + classroomId);
                                                sendPost10(studentID,classroomId);

                                            }
                                        });







                                        // Unlike the sendPost11 list, these buttons keep the
                                        // default styling and width. Their text is numbered from
                                        // 1, so the third match reads "3: " followed by the names.
                                        for(int i=0; i<=possibleMatches.length()-1; i++) {
                                            JSONObject myStudents = possibleMatches.getJSONObject(i);
                                            final int passableStudentID = myStudents.getInt("studentid");
                                            String fName = myStudents.getString("fname");
                                            String lName = myStudents.getString("lname");



                                            TableRow row = new TableRow(dialog_layout.getContext());
                                            Button btnTag = new Button(dialog_layout.getContext());

                                            buttonTable.addView(row);
                                            btnTag.setTextSize(pixels);
                                            btnTag.setTag(passableStudentID);

                                            btnTag.setOnClickListener(new View.OnClickListener() {
                                                public void onClick(View v) {

                                                    Log.d("StudentID In Ajax12: ",v.getTag().toString());
                                                    Log.d("Sending to sendpost13:","StudentID: " + passableStudentID + ", myStudentID: " + studentID + ", Class #: " + classroomId );
                                                    // Passes both ids: the picked match and the student
                                                    // this call started with.
                                                    sendPost13(passableStudentID,studentID,classroomId);
                                                    dialog.dismiss();
                                                }
                                            });


                                            btnTag.setText((i+1) + ": " + fName + " " + lName);
                                            row.addView(btnTag);
                                        }

                                        dialog.show();
                                    }
                                }
                            }

                            catch(JSONException e) {
                                e.printStackTrace();
                            }

                        }
                        else if(status == 1) {
                            // Passes the static classID here, while the not-here path passes the
                            // classroomId argument.
                            sendPost10(studentID,classID);
                        }
                    }

                    catch (JSONException e){
                        e.printStackTrace();
                    }

                }
                catch (JSONException e){
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Error.Response", error.toString());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                String logincookie = prefs.getString("logincookie", "defaultStringIfNothingFound");

                if (logincookie.equals("defaultStringIfNothingFound") || logincookie.length() <= 0)
                    return super.getHeaders();

                HashMap<String, String> params = new HashMap<String, String>();
                params.put("cookie", logincookie);
                Log.d(" debugging ", "headers--"+params);
                return params;
            }
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("a", "12");
                // studentId comes from the argument and classroomId from the static classID.
                params.put("studentId", Integer.toString(studentID));
                params.put("classroomId", Integer.toString(classID));
                return params;
            }
        };



        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }

    /**
     * Posts the picked match id, the student id passed on from sendPost12 and the static classID.
     * Once the answer parses and contains a status, it clears classHash and reloads; a body that
     * is not JSON, or that lacks status, leaves both as they were.
     */
    public void sendPost13(final int studentID, final int myStudentID, final int classroomId){

        Log.d("API", "Params in sendPost13: " + studentID + ", " + myStudentID + " and ClassRoomID: " + classroomId );

        RequestQueue queue = systemVars.getRequestQueue(this);
        String url = systemVars.BASE_URL + systemVars.API;


        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            //Handler for successful json return
            @Override
            public void onResponse(String response) {

                JSONObject jsonResponse = null;
                Log.d("JSON Response Ajax 13:",response);

                try {
                    jsonResponse = new JSONObject(response);

                    try {


                        // Reading status first means a response without that key throws and skips
                        // the clear and reload below.
                        int status = jsonResponse.getInt("status");
                        Log.d("Status of sendPost13:",Integer.toString(status));

                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        final SharedPreferences.Editor myEditor = prefs.edit();
                        myEditor.putString("classHash", "");
                        myEditor.commit();

                        getDay();
                    }

                    catch (JSONException e){
                        e.printStackTrace();
                    }

                }
                catch (JSONException e){
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Error.Response", error.toString());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                String logincookie = prefs.getString("logincookie", "defaultStringIfNothingFound");

                if (logincookie.equals("defaultStringIfNothingFound") || logincookie.length() <= 0)
                    return super.getHeaders();

                HashMap<String, String> params = new HashMap<String, String>();
                params.put("cookie", logincookie);
                Log.d(" debugging ", "headers--"+params);
                return params;
            }
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("a", "13");
                params.put("studentId", Integer.toString(studentID));
                params.put("mystudentId", Integer.toString(myStudentID));
                params.put("classroomId", Integer.toString(classID));
                return params;
            }
        };
        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }


    @Override
    public void onStart()
    {
        super.onStart();

        // Forces onCreateOptionsMenu to run again, so the name and email titles are rebuilt from
        // current preferences each time the screen becomes visible.
        supportInvalidateOptionsMenu();

    }
}
