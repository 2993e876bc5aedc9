/*
 * Hosts the app's main screens behind a navigation drawer and switches between them without
 * recreating them. onCreate builds the toolbar, the drawer with a profile header read from shared
 * preferences, and the menu list, then adds every screen fragment hidden into one container and
 * shows the calendar. selectItem is the single switch point: it hides active_fragment, shows the
 * chosen one and records the position in PositionFinal, which the back button and the save button
 * then read. Static fields let other classes restyle the drawer and edit the menu list without a
 * reference to this activity. An interstitial ad is loaded at start and reloaded each time one is
 * closed.
 */
package com.veldavan.android.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Shader;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.andexert.library.RippleView;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.api.GoogleApiClient;
import com.makeramen.roundedimageview.RoundedImageView;
import com.onesignal.OneSignal;
import com.veldavan.android.R;
import com.veldavan.android.ui.adapter.AdapterMenu;
import com.veldavan.android.ui.fragments.MainAlarmFragment;
import com.veldavan.android.ui.fragments.MainCalendarFragment;
import com.veldavan.android.ui.fragments.MainHoroscopoFragment;
import com.veldavan.android.ui.fragments.MainProfileFragment;
import com.veldavan.android.ui.fragments.MainPublicidad;
import com.veldavan.android.ui.fragments.MainReportFragment;
import com.veldavan.android.ui.helpers.AnimationHelper;
import com.veldavan.android.ui.models.MenuM;
import com.veldavan.android.webservice.VolleySingleton;

import java.util.ArrayList;
import java.util.List;

public class MainTabHostActivity extends ActionBarActivity implements View.OnClickListener{
    /**
     * Name of the preferences file that holds the signed-in user's name, email and avatar URL
     * under the three keys below.
     */
    public static final String MUJER_ALERTA_PREFS = "MujerAlertaPrefs";
    public static final String NOMBRE = "nombre";
    public static final String EMAIL = "email";
    public static final String AVATAR = "avatar";
    Activity actividad;
    ActionBarDrawerToggle mDrawerToggle;
    DrawerLayout mDrawerLayout;
    private String currentTab;
    Toolbar toolbar;
    /**
     * Static, so the list outlives the activity; dataMenu clears it before refilling, and
     * adsMenuOption edits it from outside.
     */
    public static List<MenuM> listMenu = new ArrayList<MenuM>();
    public static AdapterMenu adapter_menu;
    NavigationView navigation_drawer_container;
    public static ListView mDrawerList;
    public static RelativeLayout con_left_drawer;
    public static RelativeLayout exit_button;
    public static ImageView star;
    public static ImageView bg_nav_header_ma;
    public FragmentManager fragmentManager;
    Fragment fragment = null;
    Fragment fragment_calendar = null;
    Fragment fragment_alarms = null;
    Fragment fragment_report = null;
    Fragment fragment_horoscopo = null;
    Fragment fragment_profile = null;
    Fragment fragment_publicidad = null;
    /**
     * The fragment currently shown; each switch hides it before showing the next, so exactly one
     * screen is visible.
     */
    Fragment active_fragment = null;
    ViewGroup header_news;
    /**
     * Position last passed to selectItem, matching the menu ids 1 to 5; drives onBackPressed and
     * the save button in onClick.
     */
    int PositionFinal;
    ImageView img_titulo;
    RippleView guardar;
    private InterstitialAd mInterstitialAd;
    private GoogleApiClient client;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        setTheme(R.style.AppThemeLight);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_tab_host_activity);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.rosado_top));
        }
        mDrawerLayout = (DrawerLayout) findViewById(R.id.my_drawer_layout);
        toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        con_left_drawer = (RelativeLayout) findViewById(R.id.con_left_drawer);
        img_titulo = (ImageView) findViewById(R.id.img_titulo); 
        img_titulo.setImageResource(R.drawable.titulo);
        exit_button = (RelativeLayout) findViewById(R.id.exit_button);
        exit_button.setOnClickListener(this);
        
        guardar = (RippleView) findViewById(R.id.guardar);
        guardar.setOnClickListener(this);

        navigation_drawer_container = (NavigationView) findViewById(R.id.navigation_drawer_container);
        LayoutInflater inflater = getLayoutInflater();
        // Inflated with the list as parent only for its layout params; it is attached later
        // through addHeaderView, not here.
        header_news = (ViewGroup)inflater.inflate(R.layout.nav_header, mDrawerList, false);
        RoundedImageView avatar = (RoundedImageView) header_news.findViewById(R.id.profile_avatar);
        TextView name = (TextView) header_news.findViewById(R.id.profile_name);
        TextView mail = (TextView) header_news.findViewById(R.id.profile_mail);
        star = (ImageView) header_news.findViewById(R.id.star);
        bg_nav_header_ma = (ImageView) header_news.findViewById(R.id.bg_nav_header_ma);
        // Fills the header from preferences once at creation; only the name is refreshed later, by
        // updateMenuProfileInfo.
        loadProfile(name, mail, avatar);

        // Added before setAdapter below, which older platform versions require for list headers.
        // Passing false makes the header unselectable, and it takes list position 0, so menu rows
        // start at 1 and line up with selectItem's cases.
        mDrawerList.addHeaderView(header_news, null, false);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(false); 
        }
        
        // Binds the drawer to the toolbar's navigation icon; registering it as the drawer listener
        // and calling syncState below keep the icon in step with the drawer's open state.
        mDrawerToggle = new ActionBarDrawerToggle(
            this, mDrawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {


        };

        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
        dataMenu();

        adapter_menu = new AdapterMenu(this, listMenu);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        mDrawerList.setAdapter(adapter_menu);
         if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
         }

        mDrawerLayout.setDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();
 
        fragmentManager = getSupportFragmentManager();
        // Screens restored from a saved state are dropped: preLoadFragments adds every screen anew.
        if (savedInstanceState != null && fragmentManager.getFragments() != null) {
            for (Fragment restored : fragmentManager.getFragments()) {
                if (restored != null) fragmentManager.beginTransaction().remove(restored).commit();
            }
        }
        preLoadFragments();
        // Shows the calendar first; this also sets active_fragment, which the other cases of
        // selectItem need before they can hide it.
        selectItem(1);


        // Replaces the DrawerItemClickListener set earlier, so a tap toggles the drawer (closing
        // it, since it is open while a row is tapped), switches screen and redraws the rows.
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            cerrar();
            selectItem(position);
            adapter_menu.notifyDataSetChanged();  
         
            }
        }); 


    // Closing an ad triggers a fresh load, so the next interstitial is ready ahead of time.
    mInterstitialAd = new InterstitialAd(this);
    mInterstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");
    mInterstitialAd.setAdListener(new AdListener() {
        @Override
        public void onAdClosed() {
            requestNewInterstitial();
        }
    });

        requestNewInterstitial();

    }

    /**
     * True only when the stored "membresia" string is exactly "premium"; a missing key reads as ""
     * and gives false.
     */
    private boolean isPremium() {
        SharedPreferences prefs = getSharedPreferences("com.veldavan.android",
                MODE_PRIVATE);
        String membresia = prefs.getString("membresia", "");
        if (membresia.equals("premium")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds a request that also registers a test device, then starts loading into
     * mInterstitialAd.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("SEE_YOUR_LOGCAT_TO_GET_YOUR_DEVICE_ID")
                .build();
        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * Runs each time the activity becomes visible, re-tagging this device in OneSignal with the
     * stored email so a changed login is picked up.
     */
    @Override
    protected void onStart() {
        super.onStart();
        OneSignal.sendTag(EMAIL, MujerAlertaLoginActivity.getEMail(getApplicationContext()));
    }

    /**
     * The message/rfc822 type narrows the chooser to email apps; with none installed,
     * startActivity throws and a toast is shown.
     */
    private void sendContactEmail() {
        Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("message/rfc822");
		i.putExtra(Intent.EXTRA_EMAIL  , new String[]{"contacto@app-support.example"});
        i.putExtra(Intent.EXTRA_SUBJECT, "[Mujer Alerta Android] Contacto desde la aplicación");
        i.putExtra(Intent.EXTRA_TEXT   , "");
        try {
            startActivity(Intent.createChooser(i, "Enviar e-mail"));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "No hay un cliente de e-mail instalado..", Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Each cleanup step sits in its own try block so a failure in one, for example the Facebook
     * SDK, does not stop local session data from being cleared or the welcome screen from opening.
     */
    private void logout() {

        try {
            FacebookSdk.clearLoggingBehaviors();
        } catch (Exception e) {
        }

        try {
            LoginManager.getInstance().logOut();
        } catch (Exception e) {
        }
       
        try {
    
            MujerAlertaLoginActivity.removeAccessToken(getApplicationContext()); 
            MujerAlertaLoginActivity.clearUserInfo(getApplication());
            MujerAlertaLoginActivity.saveParseReg(getApplicationContext(),null);
        
        } catch (Exception e) {
           
        }
        // The welcome screen is started before finishAffinity closes this activity and those below
        // it in the task, so the user lands there rather than on an empty back stack.
        Intent i = new Intent(this, WelcomeActivity.class);
        startActivity(i);
        try {
                ActivityCompat.finishAffinity(this);
        } catch (Exception e) {
        }
        
        try {
                AnimationHelper.slideOut(this);
        } catch (Exception e) {
        }
    }
   
   /**
    * No transaction is added to a back stack, so back never pops fragments; it is handled entirely
    * by position.
    */
   @Override
        public void onBackPressed() {
        if (PositionFinal == 1) { // Leave only from the calendar; any other screen goes back to it
          finish();
          
        } else {
          selectItem(1);
    }
  }

    /**
     * The shared save button acts for whichever screen is showing: alerts saves through a static
     * helper, profile clicks the profile fragment's own save button. selectItem hides the button
     * on other screens.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.guardar:
            if (PositionFinal == 3){
                MainAlarmFragment.GuardarAlertas(this);
            } else if (PositionFinal == 4){
                MainProfileFragment.guardar.performClick();
            }
            break;
        case R.id.exit_button:
            logout();
            break;
        }
        // Runs after any click, so a name saved on the profile screen shows in the drawer header
        // at once.
        updateMenuProfileInfo();
    }

    /**
     * Static so any screen can restyle the drawer; 0 selects the light colors and any other value
     * the premium ones. It relies on onCreate having set the static views first.
     */
    public static void changeColor(int type) {
        //light style
        if(type == 0) {
            mDrawerList.setBackgroundColor(Color.parseColor("#DDffe6fa"));
            mDrawerList.setSelector(R.color.colorSelect);
            con_left_drawer.setBackgroundColor(Color.parseColor("#DDffe6fa"));
            exit_button.setBackgroundColor(Color.parseColor("#DDffe6fa"));
        } else { //premium style
            mDrawerList.setBackgroundColor(Color.parseColor("#fdb1d9"));
            con_left_drawer.setBackgroundColor(Color.parseColor("#fdb1d9"));
            exit_button.setBackgroundColor(Color.parseColor("#fdb1d9"));
            mDrawerList.setSelector(R.color.colorSelectPremium);
        }
    }

    /**
     * Only the name is refreshed; email and avatar keep the values loaded in onCreate.
     */
    public void updateMenuProfileInfo(){

        TextView name = (TextView) header_news.findViewById(R.id.profile_name);
        SharedPreferences pref = getSharedPreferences(MUJER_ALERTA_PREFS, MODE_PRIVATE);
       
        if (name != null) {
            name.setText(pref.getString(NOMBRE,""));
        
        }     
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is also forwarded to the screen that is showing.
        active_fragment.onActivityResult(requestCode, resultCode, data);
    }
 
    // Every screen is added once and hidden; selectItem only switches which one is shown.
    public void preLoadFragments(){
        // Each screen is added and hidden in the same transaction, so it never appears on screen
        // before selectItem shows it. Commits run asynchronously, which is why the show in
        // selectItem(1) is queued after them.
        FragmentTransaction transaction_calendar = fragmentManager.beginTransaction();
        FragmentTransaction transaction_alarms = fragmentManager.beginTransaction();
        FragmentTransaction transaction_report = fragmentManager.beginTransaction();
        FragmentTransaction transaction_profile = fragmentManager.beginTransaction();
        FragmentTransaction transaction_horoscopo = fragmentManager.beginTransaction();
        FragmentTransaction transaction_publicidad = fragmentManager.beginTransaction();
                    
                    fragment_calendar = new MainCalendarFragment();
                    transaction_calendar.add(R.id.tabcontent, fragment_calendar);
                    transaction_calendar.hide(fragment_calendar);
                    transaction_calendar.commit();  

                    fragment_alarms = new MainAlarmFragment();
                    transaction_alarms.add(R.id.tabcontent, fragment_alarms);
                    transaction_alarms.hide(fragment_alarms);
                    transaction_alarms.commit();  

                    fragment_report = new MainReportFragment();
                    transaction_report.add(R.id.tabcontent, fragment_report);
                    transaction_report.hide(fragment_report);
                    transaction_report.commit();  

                    fragment_profile = new MainProfileFragment();
                    transaction_profile.add(R.id.tabcontent, fragment_profile);
                    transaction_profile.hide(fragment_profile);
                    transaction_profile.commit();                                                                            

                    fragment_horoscopo = new MainHoroscopoFragment();
                    transaction_horoscopo.add(R.id.tabcontent, fragment_horoscopo);
                    transaction_horoscopo.hide(fragment_horoscopo);
                    transaction_horoscopo.commit();  

                    fragment_publicidad = new MainPublicidad();
                    transaction_publicidad.add(R.id.tabcontent, fragment_publicidad);
                    transaction_publicidad.hide(fragment_publicidad);
                    transaction_publicidad.commit();  

    }

    /**
     * Position maps to screens as 1 calendar, 2 report, 3 alerts, 4 profile, 5 ads. For example,
     * from alerts (3) tapping Profile (4) hides the alarms fragment, shows the profile one, keeps
     * the save button visible and sets PositionFinal to 4, so back then returns to the calendar.
     * Any other value only updates PositionFinal.
     */
    public void selectItem(int position) {
             PositionFinal = position;
        switch (position) {
                
                case 1:
                    guardar.setVisibility(View.GONE);
                    // Only this case sets the title image.
                    img_titulo.setImageResource(R.drawable.titulo);
                    // On the first call from onCreate nothing is shown yet, so the hide is
                    // skipped.
                    if (active_fragment != null) {
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                            transaction.hide(active_fragment).commit();
                    } 

                                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                                    transaction.show(fragment_calendar).commit(); 
                                    active_fragment = fragment_calendar;

                    break;
                    
                case 2:
                                    guardar.setVisibility(View.GONE);
                                    // Cases 2 to 5 reuse the transaction variable declared in case
                                    // 1, which is legal because all cases share one switch scope.
                                    transaction = fragmentManager.beginTransaction();
                                    transaction.hide(active_fragment).commit();
    
                                    transaction = fragmentManager.beginTransaction();
                                    transaction.show(fragment_report).commit(); 
                                    active_fragment = fragment_report;
                    break;

                case 3:
                                    guardar.setVisibility(View.VISIBLE);
                                    transaction = fragmentManager.beginTransaction();
                                    transaction.hide(active_fragment).commit();

                                    transaction = fragmentManager.beginTransaction();
                                    transaction.show(fragment_alarms).commit(); 
                                    active_fragment = fragment_alarms;
    
                    break;

                case 4:
                                    guardar.setVisibility(View.VISIBLE);
                                    transaction = fragmentManager.beginTransaction();
                                    transaction.hide(active_fragment).commit();

                                    transaction = fragmentManager.beginTransaction();
                                    transaction.show(fragment_profile).commit(); 
                                    active_fragment = fragment_profile;
                    break;

                case 5:
                            guardar.setVisibility(View.GONE);
                            transaction = fragmentManager.beginTransaction();
                            transaction.hide(active_fragment).commit();

                            transaction = fragmentManager.beginTransaction();
                            transaction.show(fragment_publicidad).commit(); 
                            active_fragment = fragment_publicidad;
                    break;

                default:
                    break;
                }
        }
    
    /**
     * Switches screen on a row tap without touching the drawer.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            selectItem(position);
        }
    }
    
    /**
     * Toggles the drawer: closes it when open, opens it otherwise.
     */
    private void cerrar() 
    {
        if (mDrawerLayout.isDrawerOpen(navigation_drawer_container)) {
                        mDrawerLayout.closeDrawer(navigation_drawer_container);
        }else{ 
             mDrawerLayout.openDrawer(navigation_drawer_container);  
        }
    }


    /**
     * Clearing first keeps the static list from doubling when the activity is created again. The
     * ids "1" to "5" are the list positions once the header fills position 0; the last row uses a
     * different style string from the rest.
     */
    private void dataMenu() {
        
        listMenu.clear();
    
        listMenu.add(new MenuM("1","Calendar", R.drawable.calendario_ico, "normal"));
        listMenu.add(new MenuM("2","Report", R.drawable.reporte_ico, "normal"));
        listMenu.add(new MenuM("3","Alerts", R.drawable.alerta_ico, "normal"));
        listMenu.add(new MenuM("4","Profile", R.drawable.perfil_ico, "normal"));
        listMenu.add(new MenuM("5","Remove Ads", R.drawable.publicidad, "negrita"));
    }

    /**
     * Premium removes the fifth entry, the ads row when the list is as dataMenu built it; if the
     * list is shorter the exception is ignored. Only listMenu changes here; the drawer redraws
     * when adapter_menu is notified.
     */
    public static void adsMenuOption(boolean premium) {
        if(premium) {
            try {
                listMenu.remove(4);
            } catch (Exception e) {
                //nothing to do here
            }
        } else {
            listMenu.add(new MenuM("5", "Remove Ads", R.drawable.publicidad, "negrita"));
        }
    }

    /**
     * Name and email default to an empty string; the avatar is fetched only for a non-empty URL,
     * so with none stored it keeps its layout state.
     */
    private void loadProfile(TextView name, TextView mail, final RoundedImageView avatar) {
        SharedPreferences pref = getSharedPreferences(MUJER_ALERTA_PREFS, MODE_PRIVATE);
        if (name != null) {
            name.setText(pref.getString(NOMBRE,""));
        }
        if (mail != null) {
            mail.setText(pref.getString(EMAIL,""));
        }
        if (avatar != null) {
            String url = pref.getString(AVATAR, null);
            if (url != null && url.length() > 0) {
                // Volley's ImageLoader calls onResponse at once, with a cached bitmap or with
                // none, and again once a download finishes. So an uncached avatar is first hidden,
                // then shown when the image arrives.
                VolleySingleton.getInstance(this).getImageLoader().get(url, new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        RelativeLayout relAvatar = (RelativeLayout) header_news.findViewById(R.id.avatar_area);
                        relAvatar.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                        Bitmap bitmap = response.getBitmap();
                        if (response != null && bitmap != null) {
                            avatar.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            avatar.setCornerRadius(10.0f);
                            avatar.setBorderWidth(0.0f);
                            avatar.mutateBackground(true);
                            avatar.setOval(true);
                            avatar.setTileModeX(Shader.TileMode.REPEAT);
                            avatar.setTileModeY(Shader.TileMode.REPEAT);
                            avatar.setImageBitmap(bitmap);
                            avatar.setVisibility(View.VISIBLE);
                        }
                        else {
                            avatar.setVisibility(View.INVISIBLE);
                        }
                    }
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed download leaves the avatar space empty but still reserved in
                        // the layout.
                        avatar.setVisibility(View.INVISIBLE);
                    }
                });
            }
        }
    }

}
