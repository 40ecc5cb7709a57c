/*
 * Shows the manual catalogue in two swipeable tabs, all manuals and downloaded ones, each a grid
 * backed by a database cursor, in a screen with a toolbar and a navigation drawer. Tapping a grid
 * cell or a search suggestion either opens the local PDF or asks to download it. The confirmation
 * dialogs call back into the activity, which starts a DownloaderPDFs task. A debounced search box
 * posts queries to the search web service through Volley and fills a suggestion list. While the
 * activity is resumed, a background thread polls DownloadManager and feeds a percentage to a
 * progress bar through a Handler, and a broadcast receiver rebuilds the tabs and opens a pending
 * manual when a download finishes.
 */
package com.synolor.manualesamir.activities;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.synolor.manualesamir.Constantes;
import com.synolor.manualesamir.Datos;
import com.synolor.manualesamir.R;
import com.synolor.manualesamir.datamanager.BDVersionesManualesAdapter;
import com.synolor.manualesamir.datamanager.VersionesManualesCursorAdapter;
import com.synolor.manualesamir.entidades.AutocompleteResult;
import com.synolor.manualesamir.entidades.OpenManualInPageWhenReady;
import com.synolor.manualesamir.entidades.VersionManual;
import com.synolor.manualesamir.fragments.ConfirmarDescargarIndividualFragment;
import com.synolor.manualesamir.fragments.ConfirmarDescargarTodosFragment;
import com.synolor.manualesamir.fragments.ConfirmarEliminacionManualFragment;
import com.synolor.manualesamir.runnables.DownloaderPDFs;
import com.synolor.manualesamir.tools.Herramientas;
import com.synolor.manualesamir.webservices.JSONWSREQUEST;
import com.synolor.manualesamir.webservices.SingletonRequestQueue;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for the delete, download-all and single-download confirmation dialogs, so
 * each dialog's positive button lands in one of the onDialog... methods below.
 */
public class ListadoActivity extends ActivityBase implements ConfirmarEliminacionManualFragment.DialogoEliminarManualListener, ConfirmarDescargarTodosFragment.DialogoConfirmarDescargarTodosListener, ConfirmarDescargarIndividualFragment.DialogoConfirmarDescargarIndividualListener  {

    private static final String TAG = "ListadoActivity";
    /**
     * Gates only the adapter-size log at the start of getAutocompleteAsync.
     */
    private static final boolean D = true;
    /**
     * The check is strictly greater than, so a query needs at least 3 characters: "ab" sends
     * nothing and "abc" sends a request.
     */
    private static final int AUTO_COMPLETE_MIN_LENGTH = 2;
    /**
     * Debounce delay in milliseconds between the last keystroke and the search request.
     */
    private static final long AUTO_COMPLETE_DELAY = 300;
    /**
     * The message "what" code shared by the TextWatcher that posts it and the handler callback
     * that reacts to it.
     */
    private static final int TRIGGER_AUTO_COMPLETE = 100;

    /**
     * Snapshot of downloaded version ids, refilled each time the search box is opened; the
     * suggestion adapter reads it to choose each row's icon, so downloads finished while the box
     * is open are not reflected until it is reopened.
     */
    private final Set<Long> idsDescargados = new HashSet<>();
    /**
     * Trash mode. While true, grid clicks are ignored and the download-all button is not shown
     * when the tabs are rebuilt.
     */
    private boolean papeleraEnabled = false;
    /**
     * Static, so it is shared by every instance and set either by the single-download dialog
     * callback or by setOpenManualInPageWhenReady; the download-finished receiver consumes it once
     * and clears it.
     */
    private static OpenManualInPageWhenReady openManualInPageWhenReady;

    private View containerBuscador;
    private ProgressBar barraProgreso;

    /**
     * Created in onCreate on the main thread; used only to debounce search requests.
     */
    private Handler handler = null;
    private AdapterView.OnItemClickListener autocompleterItemClickListener;
    private AutoCompleteTextView autocompleteBuscar;
    /**
     * Replaced with a fresh adapter on every search response or error rather than being cleared in
     * place.
     */
    private AutocompleteAdapter<AutocompleteResult> adapterAutocomplete;

    private DemoCollectionPagerAdapter mDemoCollectionPagerAdapter;
    private ViewPager pagerGeneral;
    private TabLayout tabLayout;

    /**
     * Receives percentages from the download tracking thread and applies them to barraProgreso on
     * the main thread.
     */
    private BarraProgresoHandler handlerBarraProgreso;

    /**
     * One runnable is created in onCreate and reused; onPause only raises its interrupted flag and
     * onResume restarts or resumes it.
     */
    private RunnableSeguimientoDescargas runnableSeguimientoDescargas;

    private ConstraintLayout drawerLayout;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private Toolbar toolbar;
    /**
     * Title captured in onCreate so that leaving trash mode can restore it.
     */
    private String tituloOriginal;
    /**
     * Null until onCreateOptionsMenu runs, so every use below checks it before touching menu
     * items.
     */
    private Menu menuToolbar;
    private Button drawerBtnManuales;
    private Button drawerBtnAyuda;
    private Button drawerBtnAvisoLegal;
    private Button drawerBtnAcercaDe;
    private ImageView drawerLogoLinea;
    private TextView drawerEmail;
    private TextView drawerCerrarSesion;

    /**
     * Fills the drawer header with the user and the logo and routes drawer item clicks. It returns
     * early when the layout has no NavigationView.
     */
    private void initDrawer(NavigationView navigationView) {
        Log.v(TAG, "Inicializando drawer");

        if (navigationView == null) {
            //Error. El layout no contiene un drawer?
            Log.i(TAG, "Intento de inicialización de drawer sin un layout definido");
            return;
        }

        // Uses the last header view and casts it to ConstraintLayout, so the header layout's root
        // must be a ConstraintLayout.
        ConstraintLayout drawerHeader = (ConstraintLayout) navigationView.getHeaderView(navigationView.getHeaderCount() - 1);
        drawerEmail = drawerHeader.findViewById(R.id.drawer_email);
        drawerEmail.setText(Datos.getUser());

        //Eliminar el TINT para poder mostrarlo en color correctamente
        navigationView.setItemIconTintList(null);
        // Define what happens when clicking on the menu
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                // Every branch returns true below, so any tapped item is treated as handled and
                // shown as selected.
                switch (menuItem.getItemId()) {
                    case R.id.drawer_cerrarsesion:
                        Datos.cerrarSesion();
                        onResume();
                        break;
                    // The manuals entry leads to this same screen, so it only closes the drawer.
                    case R.id.drawer_manuales:
                        mDrawerLayout.closeDrawers();
                        break;
                    case R.id.drawer_ayuda:
                        showAyuda();
                        break;
                    case R.id.drawer_avisolegal:
                        showAvisoLegal();
                        break;
                    case R.id.drawer_acercade:
                        showAcercaDe();
                        break;
                    default:
                        break;
                }
                return true;
            }
        });

        drawerLogoLinea = drawerHeader.findViewById(R.id.imageViewLogoLineaDrawer);
        // The logo is loaded with Glide only when Datos returns a bitmap; otherwise the header
        // image keeps whatever the layout sets.
        Bitmap bitmapLogotipo = Datos.getLogotipo(this);
        if (bitmapLogotipo != null) {
            Glide.with(this).load(bitmapLogotipo).into(drawerLogoLinea);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Wires the drawer, the two-tab pager, the debounced search box and the progress tracking
        // pieces. The tracking thread itself starts later in onResume.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_listado_root);

        // Read before setSupportActionBar and before any trash-mode title change.
        tituloOriginal = getTitle().toString();
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mDrawerLayout = findViewById(R.id.drawer_layout);
        NavigationView navView = findViewById(R.id.drawer);
        initDrawer(navView);

        // The overridden open and close callbacks only call the superclass; the toggle drives the
        // hamburger icon, and it must also receive onPostCreate, onConfigurationChanged and
        // onOptionsItemSelected below.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };


        // Registering the toggle as a listener lets it animate the icon as the drawer slides.
        mDrawerLayout.addDrawerListener(mDrawerToggle);

        // Shows the home button that the drawer toggle turns into the drawer indicator.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);


        //Implementación asistentes
        tabLayout = findViewById(R.id.tabs);
        // setupWithViewPager further down rebuilds the tabs from the pager adapter's page titles,
        // which use these same two labels.
        tabLayout.addTab(tabLayout.newTab().setText("Todos"));
        tabLayout.addTab(tabLayout.newTab().setText("Descargados"));


        pagerGeneral = findViewById(R.id.pagerGeneral);
        pagerGeneral.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int position) {
                // Position 0 is the all-manuals tab and anything else the downloaded tab; each
                // selection sends a view_item analytics event with that page's name.
                if (position == 0) {
                    Bundle bundleAnalytics = new Bundle();
                    bundleAnalytics.putString("item_name", getString(R.string.analytics_pagina_listado_todos));
                    enviarEventoAnalytics("view_item", bundleAnalytics);
                } else {
                    Bundle bundleAnalytics = new Bundle();
                    bundleAnalytics.putString("item_name", getString(R.string.analytics_pagina_listado_descargados));
                    enviarEventoAnalytics("view_item", bundleAnalytics);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // Create an adapter that when requested, will return a fragment representing an object in
        // the collection.
        mDemoCollectionPagerAdapter = new DemoCollectionPagerAdapter(getSupportFragmentManager());
        // The adapter returns POSITION_NONE for every item, so refrescarListados makes the pager
        // recreate both fragments.
        pagerGeneral.setAdapter(mDemoCollectionPagerAdapter);

        tabLayout.setupWithViewPager(pagerGeneral);

        // Fires TRIGGER_AUTO_COMPLETE messages posted by the search TextWatcher after the debounce
        // delay; an empty box never triggers a request.
        handler = new Handler(new Handler.Callback() {
            int length = 0;

            @Override
            public boolean handleMessage(Message msg) {
                // Reads the current text when the message fires, not the text at the time it was
                // posted, so the request always uses the latest input.
                if (msg.what == TRIGGER_AUTO_COMPLETE && !TextUtils.isEmpty(autocompleteBuscar.getText())) {
                    if (autocompleteBuscar.getText().length() > AUTO_COMPLETE_MIN_LENGTH)
                        getAutocompleteAsync(autocompleteBuscar.getText().toString());
                    length = autocompleteBuscar.getText().length();
                }
                // Returning false lets Handler.handleMessage run as well, which does nothing here.
                return false;
            }
        });

        containerBuscador = findViewById(R.id.container_buscador);
        // Hidden until the toolbar search item opens it.
        containerBuscador.setVisibility(View.GONE);

        // Handles a tap on a search suggestion: hides the keyboard, then opens the PDF at the hit
        // page if it is on disk, or asks to download it.
        autocompleterItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                //cerrar teclado
                InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.hideSoftInputFromWindow(autocompleteBuscar.getWindowToken(), 0);

                //programar descarga del manual / abrir manual en pagina leida
                if (adapterAutocomplete == null) {
                    Log.w(TAG, "Adaptador autocomplete null recibiendo click");
                    return;
                }

                // A null adapter or item is logged and ignored instead of failing.
                AutocompleteResult currentResult = adapterAutocomplete.getItem(position);
                if (currentResult == null) {
                    Log.w(TAG, "CurrentResult autocomplete null recibiendo click");
                    return;
                }

                // The version id selects both the local PDF file name and the database row for the
                // download size.
                Long idVersionClicked = Long.valueOf(currentResult.getVersionId());

                File dirAppAMIR = ListadoActivity.this.getFilesDir();
                // Downloaded manuals live in the app's private files directory under the name
                // VersionManual.getNombrePdf builds; a path that exists but is not a regular file
                // counts as not downloaded.
                File manual = new File(dirAppAMIR, VersionManual.getNombrePdf(idVersionClicked));
                if (!manual.exists() || !manual.isFile()) {
                    // Offline taps show a toast instead of the dialog, because the download could
                    // not start.
                    if (isOnline())
                    {
                        // The database connection is opened only for this lookup and closed right
                        // away; a missing row gives a size of 0.
                        BDVersionesManualesAdapter adapterBD = new BDVersionesManualesAdapter(ListadoActivity.this);
                        adapterBD.open();
                        VersionManual versionManual = adapterBD.retrieveVersionManual(idVersionClicked);
                        adapterBD.close();

                        long downloadSize = versionManual != null ? versionManual.getSize() : 0;

                        ConfirmarDescargarIndividualFragment confirmarDescargaFrag = new ConfirmarDescargarIndividualFragment();
                        Bundle bundle = new Bundle();
                        bundle.putLong(ConfirmarDescargarIndividualFragment.ARG_NAME_SIZE, downloadSize);
                        bundle.putLong(ConfirmarDescargarIndividualFragment.ARG_NAME_ID, idVersionClicked);
                        // Unlike a grid tap, a suggestion passes the page of the hit, which comes
                        // back through onDialogDescargarIndividualPositiveClick so the manual
                        // opens at that page after downloading.
                        bundle.putInt(ConfirmarDescargarIndividualFragment.ARG_OPEN_IN_PAGE, currentResult.getPagina());
                        confirmarDescargaFrag.setArguments(bundle);
                        confirmarDescargaFrag.show(getSupportFragmentManager(), "Fragment Confirmar Individual Download");
                    }
                    else
                    {
                        Toast.makeText(ListadoActivity.this, R.string.toast_descargar_sin_conectividad, Toast.LENGTH_LONG).show();
                    }
                }else{
                    // Already on disk: opens straight at the page of the hit with no dialog.
                    abrirPdfEnPagina(ListadoActivity.this, manual.getPath(), null, currentResult.getPagina());
                }
            }
        };
        autocompleteBuscar = findViewById(R.id.autocompletebuscar);
        // Starts empty; getAutocompleteAsync and borrarResultsAutocompleter replace it later.
        adapterAutocomplete = new AutocompleteAdapter(this, R.layout.autocomplete_result_item, new ArrayList<AutocompleteResult>());
        autocompleteBuscar.setAdapter(adapterAutocomplete);
        autocompleteBuscar.setOnItemClickListener(autocompleterItemClickListener);
        autocompleteBuscar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The Done key only hides the keyboard; returning true consumes the action so the
                // editor does nothing else.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.hideSoftInputFromWindow(autocompleteBuscar.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });

        // Built here but started in onResume through iniciarSeguimientoDescargas.
        runnableSeguimientoDescargas = new RunnableSeguimientoDescargas(this);

        barraProgreso = findViewById(R.id.barra_progreso);
        barraProgreso.setVisibility(View.GONE);
        // A Handler built without a Looper binds to the current thread, here the main thread, so
        // messages sent from the tracking thread are handled where views may be touched.
        handlerBarraProgreso = new BarraProgresoHandler(this);
    }

    /**
     * Registered in onResume and unregistered in onPause, so finished downloads are handled only
     * while the screen is in front.
     */
    private BroadcastReceiver receiverDescargaFinalizada = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Rebuilds both tabs so a finished download moves into the downloaded list.
            refrescarListados();
            if (openManualInPageWhenReady != null) {
                File dirAppAMIR = ListadoActivity.this.getFilesDir();
                // The first download-finished broadcast after a single-download request opens that
                // manual at the stored page. Clearing the field afterwards stops later broadcasts
                // from opening it again.
                abrirPdfEnPagina(context, new File(dirAppAMIR, VersionManual.getNombrePdf(openManualInPageWhenReady.getId_version())).getPath(), null, openManualInPageWhenReady.getOpen_in_page());
                openManualInPageWhenReady = null;
            }
        }
    };

    @Override
    protected void onResume() {
        // Registration here and removal in onPause must stay paired, since unregisterReceiver
        // throws for a receiver that is not registered.
        super.onResume();

        IntentFilter filStopDownload = new IntentFilter();
        filStopDownload.addAction(Constantes.BROADCAST_ACTION_FILE_DOWNLOADED);
        registerReceiver(receiverDescargaFinalizada, filStopDownload);

        // Runs on every resume, so progress tracking continues for downloads started before the
        // activity was paused.
        iniciarSeguimientoDescargas();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(receiverDescargaFinalizada);
        // Lets the tracking loop end after its current pass instead of polling DownloadManager in
        // the background.
        runnableSeguimientoDescargas.setInterrupted(true);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    private void selectItem(int position) {
    }

    public boolean isPapeleraEnabled() {
        return papeleraEnabled;
    }

    /**
     * Both grids rebuild their cursors from the database when the pager recreates the fragments,
     * which picks up downloads, deletions and the trash-mode flag.
     */
    public void refrescarListados() {
        //Forzar el re-pintado de los listados
        mDemoCollectionPagerAdapter.notifyDataSetChanged();
    }

    /**
     * Lets other classes ask for a manual to open at a page once the next download-finished
     * broadcast arrives.
     */
    public static void setOpenManualInPageWhenReady(OpenManualInPageWhenReady objOpenManualInPageWhenReady) {
        openManualInPageWhenReady = objOpenManualInPageWhenReady;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_actionbar, menu);
        // Kept so trash-mode handling can show and hide items outside this callback.
        menuToolbar = menu;
        return true;
    }

    @Override
    public void setTitle(CharSequence title) {
        // Routes every setTitle call, including the trash-mode label, to the support action bar
        // title.
        getSupportActionBar().setTitle(title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //Determinar qué opción del menú hemos salecionado
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        switch (item.getItemId()) {
            // Entering trash mode hides search and this item and shows the exit item; rebuilding
            // the tabs applies the new flag to the grids and to the download-all button.
            case R.id.toolbar_papelera:
                setTitle(getString(R.string.toolbar_papelera_modo_label));
                if (menuToolbar != null) {
                    menuToolbar.findItem(R.id.toolbar_search).setVisible(false);
                    menuToolbar.findItem(R.id.toolbar_papelera_salir).setVisible(true);
                    item.setVisible(false);
                }
                papeleraEnabled = true;
                refrescarListados();

                // Only entering trash mode is reported to analytics; leaving it is not.
                enviarEventoAnalytics("Modo", getString(R.string.analytics_evento_modo_papelera));
                return true;

            // Reverses the trash-mode entry: restores the original title and menu items, clears
            // the flag and rebuilds the tabs.
            case R.id.toolbar_papelera_salir:
                setTitle(tituloOriginal);
                if (menuToolbar != null) {
                    menuToolbar.findItem(R.id.toolbar_search).setVisible(true);
                    menuToolbar.findItem(R.id.toolbar_papelera).setVisible(true);
                    item.setVisible(false);
                }
                papeleraEnabled = false;
                refrescarListados();
                return true;

            case R.id.toolbar_search:
                clickSearch();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public ProgressBar getBarraProgreso() {
        return barraProgreso;
    }

    /**
     * Deletes the PDF named by the delete dialog from the private files directory and rebuilds the
     * tabs; if no such file exists nothing changes, and exceptions are only logged.
     */
    @Override
    public void onDialogPositiveClick(ConfirmarEliminacionManualFragment frag) {
        File dirAppAMIR = this.getFilesDir();

        try {
            File manualEliminar = new File(dirAppAMIR, frag.getNombrePdfEliminar());
            if (manualEliminar != null && manualEliminar.exists() && manualEliminar.isFile()) {
                manualEliminar.delete();
                refrescarListados();
            }
        } catch (Exception e) {
            Log.i(TAG, "Error. No se pudo eliminar el PDF de una versión", e);
        }
    }

    @Override
    public void onDialogPositiveClick(ConfirmarDescargarTodosFragment frag) {

        new DownloaderPDFs(this, null, true).execute();
    }

    @Override
    public void onDialogDescargarIndividualPositiveClick(ConfirmarDescargarIndividualFragment frag, int openInPage) {
        openManualInPageWhenReady = new OpenManualInPageWhenReady(frag.getIdDescarga(), openInPage);
        new DownloaderPDFs(this, frag.getIdDescarga(), true).execute();

        if (isPapeleraEnabled()) {
            setTitle(tituloOriginal);
            if (menuToolbar != null) {
                menuToolbar.findItem(R.id.toolbar_search).setVisible(true);
                menuToolbar.findItem(R.id.toolbar_papelera).setVisible(true);
                menuToolbar.findItem(R.id.toolbar_papelera_salir).setVisible(false);
            }
            papeleraEnabled = false;
            refrescarListados();
        }
    }

    /**
     * The search item toggles the search box: a second tap hides it without clearing the text or
     * the suggestions.
     */
    private void clickSearch() {
        if (containerBuscador.getVisibility() == View.VISIBLE) {
            containerBuscador.setVisibility(View.GONE);
        } else {
            launchSearch();
        }
    }


    /**
     * Refreshes the downloaded-id snapshot for the suggestion icons, attaches the debouncing
     * watcher and shows the box.
     */
    private void launchSearch() {
        idsDescargados.clear();
        idsDescargados.addAll(Datos.getTodosLosIdsDePDFsDescargados(this));

        autocompleteBuscar.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke cancels any pending trigger and posts a new one, so only text
                // left unchanged for AUTO_COMPLETE_DELAY ms reaches the handler; typing "abcd"
                // quickly sends a single request.
                handler.removeMessages(TRIGGER_AUTO_COMPLETE);
                handler.sendEmptyMessageDelayed(TRIGGER_AUTO_COMPLETE, AUTO_COMPLETE_DELAY);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        containerBuscador.setVisibility(View.VISIBLE);
        containerBuscador.requestFocus();
    }


    /**
     * Clears the suggestions by installing a new empty adapter, the same way a response installs
     * results.
     */
    private void borrarResultsAutocompleter() {
        adapterAutocomplete = new ListadoActivity.AutocompleteAdapter(this, R.layout.autocomplete_result_item, new ArrayList<AutocompleteResult>());
        autocompleteBuscar.setAdapter(adapterAutocomplete);
        adapterAutocomplete.notifyDataSetChanged();
    }

    /**
     * Sends query to the search web service and replaces the suggestion adapter with the versions
     * it returns. Runs on the main thread from the debounce handler; Volley delivers the response
     * back on the main thread.
     */
    private void getAutocompleteAsync(final String query) {
        if (D) Log.i(TAG, "el adapter tiene " + adapterAutocomplete.getCount() + " items al inicio de petición");

        // Offline input is dropped silently and the previous suggestions stay.
        if (!isOnline()) {
            return;
        }

        final JSONWSREQUEST WebService = JSONWSREQUEST.WS_SEARCH;
        try {
            // The parameters travel in the URL, built by Herramientas.buildRequestURL from this
            // JSON object, while the POST body is null.
            JSONObject jsonObj = WebService.newJsonInstance();
            jsonObj.put("q", query);
            jsonObj.put("grupo_manuales", Datos.getGruposManualesCSV());

            final String url = Constantes.WEBSERVICE_URL + Herramientas.buildRequestURL(jsonObj);

            final Context contextSearch = this;

            // Request a json response from the provided URL
            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d(TAG, "Recibida respuesta del servicio " + WebService.getNombreServicio() + ": " + response.toString());
                            String msg;
                            List<AutocompleteResult> results = new ArrayList<>();
                            try {
                                // A missing exito field throws, and the catch below leaves the
                                // result list empty; when exito is false the list also stays
                                // empty.
                                boolean exito = response.getBoolean("exito");

                                if (response.has("msg")) {
                                    msg = response.getString("msg");
                                }

                                if (exito) {
                                    JSONObject result = response.getJSONObject("result");
                                    JSONArray versiones = result.getJSONArray("versiones");
                                    JSONObject objVersionesManuales;
                                    long idVersion;
                                    long idManual;
                                    int pagina;
                                    String titulo;
                                    String excerpt;
                                    // Each version must carry id_version, id_manual,
                                    // titulo_manual, excerpt and pagina; a missing field stops the
                                    // loop, and only versions parsed before it are kept.
                                    for (int i = 0; i < versiones.length(); i++) {
                                        objVersionesManuales = versiones.getJSONObject(i);
                                        idVersion = objVersionesManuales.getLong("id_version");
                                        idManual = objVersionesManuales.getLong("id_manual");
                                        titulo = objVersionesManuales.getString("titulo_manual");
                                        excerpt = objVersionesManuales.getString("excerpt");
                                        pagina = objVersionesManuales.getInt("pagina");
                                        results.add(new AutocompleteResult(idVersion, idManual, titulo, excerpt, pagina, autocompleteBuscar));
                                    }
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "Error al parsear o tratar la respuesta del servicio " + WebService.getNombreServicio() + ". Respuesta: " + response.toString(), e);
                            }

                            // Runs whether parsing succeeded or not, so a failed or empty response
                            // replaces old suggestions with an empty list.
                            adapterAutocomplete = new AutocompleteAdapter(contextSearch, R.layout.autocomplete_result_item, results);
                            autocompleteBuscar.setAdapter(adapterAutocomplete);
                            adapterAutocomplete.notifyDataSetChanged();
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "Error en el procesado del servicio " + WebService.getNombreServicio(), error);

                    // A network or server error also clears the suggestions instead of leaving
                    // stale ones.
                    borrarResultsAutocompleter();
                }
            }
            ) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                    headers.put("Cache-Control", "no-cache");
                    String credentials = "WS_USER:WS_PASSWORD";
                    String auth = "Basic "
                            + Base64.encodeToString(credentials.getBytes(),
                            Base64.NO_WRAP);
                    headers.put("Authorization", auth);
                    return headers;
                }

                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    return params;
                }
            };

            // Uses the shared timeout, one retry and a backoff multiplier of 1.0, so the retry
            // waits the same timeout again.
            jsonObjReq.setRetryPolicy(new
                    DefaultRetryPolicy(Constantes.VOLLEY_TIMEOUT_WS, 1, 1.0F));

            // Access the RequestQueue through your singleton class.
            SingletonRequestQueue.getInstance(this).addToRequestQueue(jsonObjReq);
        } catch (JSONException ex) {
            // Errors while building the request clear the suggestions just as failed responses do.
            Log.e(TAG, "Error al añadir o leer parámetros en el servicio " + WebService.getNombreServicio(), ex);
            borrarResultsAutocompleter();
        } catch (Exception ex) {
            Log.e(TAG, "Error general en el servicio " + WebService.getNombreServicio(), ex);
            borrarResultsAutocompleter();
        }
    }


    /**
     * Suggestion row adapter; it reads the activity's idsDescargados, which is why it is an inner
     * class rather than a static one.
     */
    private class AutocompleteAdapter<T> extends ArrayAdapter<AutocompleteResult> {

        private int layoutItemId;

        public AutocompleteAdapter(@NonNull Context context, int layoutItemId, @NonNull List<AutocompleteResult> objects) {
            super(context, layoutItemId, objects);
            this.layoutItemId = layoutItemId;
        }

        @Override
        public void add(@Nullable AutocompleteResult object) {
            super.add(object);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // Inflates a row only when there is no recycled view to reuse.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(layoutItemId, parent, false);
            }

            AutocompleteResult ar = getItem(position);

            TextView textRowCompletarSnippet = convertView.findViewById(R.id.autocomplete_snippet);
            TextView textRowCompletarTituloManual = convertView.findViewById(R.id.autocomplete_titulo);
            ImageView icoResultAutocomplete = convertView.findViewById(R.id.ico_result_autocomplete);

            textRowCompletarTituloManual.setText(ar.getTitulo());

            // The excerpt is rendered as HTML, so markup in the server's excerpt shows as
            // formatting.
            textRowCompletarSnippet.setText(Html.fromHtml(ar.getSnippet()));

            // A downloaded version shows the file icon and any other the download icon, based on
            // the snapshot taken when the search box was opened.
            if (idsDescargados.contains(ar.getVersionId())) {
                icoResultAutocomplete.setImageResource(R.drawable.ic_amir_archivo);
            } else {
                icoResultAutocomplete.setImageResource(R.drawable.ic_amir_descargar);
            }

            return convertView;
        }
    }

    /**
     * One pager page: a grid of manual versions from the database, all of them on page 1 and only
     * downloaded ones on page 2. Static so the fragment manager can recreate it with newInstance
     * arguments alone.
     */
    public static class DemoObjectFragment extends Fragment {
        public static final String ARG_PAGE = "ARG_PAGE";

        private int mPage;
        /**
         * Opens the download-all confirmation; its positive click reaches the activity's
         * onDialogPositiveClick(ConfirmarDescargarTodosFragment).
         */
        private View.OnClickListener listenerDescargarTodos = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConfirmarDescargarTodosFragment confirmarDescargaFrag = new ConfirmarDescargarTodosFragment();
                confirmarDescargaFrag.show(getActivity().getSupportFragmentManager(), "Confirmar Descargar Todos Fragment");
            }
        };
        private GridView gridManuales;

        VersionesManualesCursorAdapter cursorAdapter;
        BDVersionesManualesAdapter adapterBD;

        /**
         * Opens a downloaded manual from the grid or asks to download it; in trash mode taps are
         * ignored here.
         */
        AdapterView.OnItemClickListener gridItemClickListenter = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (getActivity()instanceof ListadoActivity && ((ListadoActivity) getActivity()).isPapeleraEnabled()) {
                    return;
                }

                if (getActivity() instanceof ActivityBase) {
                    // The version id and size come from view tags; a missing or non-Long id shows
                    // the no-connectivity toast and stops.
                    Object tagObj = view.getTag(R.id.tag_version_id);
                    if (tagObj == null || !(tagObj instanceof Long)) {
                        //Información no obtenida. Retornamos.
                        Toast.makeText(getContext(), R.string.toast_descargar_sin_conectividad, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Long idVersionClicked = (Long) tagObj;
                    File dirAppAMIR = getActivity().getFilesDir();
                    File manual = new File(dirAppAMIR, VersionManual.getNombrePdf(idVersionClicked));
                    if (!manual.exists() || !manual.isFile()) {
                        if (((ActivityBase) getActivity()).isOnline()) {
                            // A missing size tag leaves the dialog's size at 0.
                            tagObj = view.getTag(R.id.tag_version_size);
                            long downloadSize = 0;
                            if (tagObj != null && (tagObj instanceof Long)) {
                                downloadSize = (long) tagObj;
                            }

                            ConfirmarDescargarIndividualFragment confirmarDescargaFrag = new ConfirmarDescargarIndividualFragment();
                            Bundle bundle = new Bundle();
                            bundle.putLong(ConfirmarDescargarIndividualFragment.ARG_NAME_SIZE, downloadSize);
                            bundle.putLong(ConfirmarDescargarIndividualFragment.ARG_NAME_ID, idVersionClicked);
                            // No page argument is passed, so unlike a search hit this download is
                            // not tied to a page.
                            confirmarDescargaFrag.setArguments(bundle);
                            confirmarDescargaFrag.show(getActivity().getSupportFragmentManager(), "Fragment Confirmar Individual Download");

                        } else {
                            Toast.makeText(getContext(), R.string.toast_descargar_sin_conectividad, Toast.LENGTH_LONG).show();
                        }

                    } else {
                        // Opens from the start, with no page, unlike a search result.
                        abrirPdf(getActivity(), manual.getPath(), null);
                    }
                } else {
                    // Reached only when the fragment is not hosted by an ActivityBase.
                    Toast.makeText(getContext(), R.string.toast_descargar_sin_conectividad, Toast.LENGTH_LONG).show();
                }
            }
        };

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static DemoObjectFragment newInstance(int sectionNumber) {
            Bundle args = new Bundle();
            // Stores a 1-based page: pager index 0 becomes page 1 (all manuals) and index 1
            // becomes page 2 (downloaded).
            args.putInt(ARG_PAGE, sectionNumber + 1);
            DemoObjectFragment fragment = new DemoObjectFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Assumes newInstance created the fragment; without arguments getArguments returns
            // null and this line throws.
            mPage = getArguments().getInt(ARG_PAGE);
        }

        /**
         * Handed to the cursor adapter for its own views; it only shows a short toast.
         */
        View.OnClickListener cursorAdapterClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getContext(), "pulsado view ", Toast.LENGTH_SHORT).show();
            }
        };

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_activity_listado, container, false);
            Button btnDescargarTodos = rootView.findViewById(R.id.btn_descargar_todos);
            // Hidden by default and made visible only on page 1, outside trash mode, when the
            // database has manuals left to download.
            btnDescargarTodos.setVisibility(View.GONE);

            adapterBD = new BDVersionesManualesAdapter(getActivity());
            adapterBD.open();
            if (mPage == 1) {
                // Page 1 lists every manual from getManuales; the cursor belongs to the database
                // connection opened just above.
                cursorAdapter = new VersionesManualesCursorAdapter(getActivity(), adapterBD.getManuales(), 0, cursorAdapterClickListener);

                if (getActivity() instanceof ListadoActivity) {

                    if (!((ListadoActivity) getActivity()).isPapeleraEnabled() && adapterBD.hasManualesParaDescargar()) {
                        btnDescargarTodos.setVisibility(View.VISIBLE);
                        btnDescargarTodos.setOnClickListener(listenerDescargarTodos);
                    }
                }
            } else {
                // Any page other than 1 lists only getManualesDescargados.
                cursorAdapter = new VersionesManualesCursorAdapter(getActivity(), adapterBD.getManualesDescargados(), 0, cursorAdapterClickListener);
            }


            gridManuales = rootView.findViewById(R.id.grid_manuales);
            gridManuales.setAdapter(cursorAdapter);
            gridManuales.setOnItemClickListener(gridItemClickListenter);
            return rootView;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // la conexión abierta en onCreateView se cierra con su vista (cada refresco de los listados la recrea)
            adapterBD.close();
        }
    }


    /**
     * Supplies the two fixed pages and their titles. Returning POSITION_NONE makes
     * notifyDataSetChanged rebuild both pages, which is how refrescarListados refreshes the grids.
     */
    public class DemoCollectionPagerAdapter extends FragmentPagerAdapter {
        public DemoCollectionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            return DemoObjectFragment.newInstance(i);
        }

        @Override
        public int getCount() {
            // Must match the two titles in getPageTitle and the page split in
            // DemoObjectFragment.onCreateView.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            switch (position) {
                case 0:
                    return "Todos";
                case 1:
                    return "Descargados";

            }

            return String.valueOf(position + 1);
        }

        @Override
        public int getItemPosition(Object object) {
            // Tells the pager that every existing fragment is stale, so each notifyDataSetChanged
            // destroys and recreates the pages.
            return POSITION_NONE;
        }
    }


    /**
     * Applies download percentages to the activity's progress bar. It holds the activity through a
     * WeakReference so queued messages do not keep it alive.
     */
    private static class BarraProgresoHandler extends Handler {
        public static final String MSG_HANDLER_PERCENT_DOWNLOAD = "percent_download";

        private final WeakReference<ListadoActivity> listadoActivityWeakReference;

        BarraProgresoHandler(ListadoActivity context) {
            listadoActivityWeakReference = new WeakReference<ListadoActivity>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            // The percentage arrives in the message bundle under MSG_HANDLER_PERCENT_DOWNLOAD.
            int nPercentDownload = msg.getData().getInt(MSG_HANDLER_PERCENT_DOWNLOAD);
            Log.v(TAG, "Recibido msg en barraProgresoHandler con porcentaje: " + nPercentDownload);

            listadoActivityWeakReference.get().getBarraProgreso().setMax(100);

            // 0 to 100 shows the bar at that value; anything above 100, such as the 101 the
            // tracker sends on completion, fills it and hides it.
            if (nPercentDownload <= 100) {
                Log.v(TAG, "Mostrando progeso de " + nPercentDownload);
                listadoActivityWeakReference.get().getBarraProgreso().setProgress(nPercentDownload);
                listadoActivityWeakReference.get().getBarraProgreso().setVisibility(View.VISIBLE);
            } else {
                Log.v(TAG, "Ocultando progreso");
                listadoActivityWeakReference.get().getBarraProgreso().setProgress(100);
                listadoActivityWeakReference.get().getBarraProgreso().setVisibility(View.GONE);
            }


        }
    }


    /**
     * If the thread is still alive, for example still sleeping after onPause raised its flag,
     * clearing the flag lets that same thread continue; otherwise a new thread runs the runnable.
     */
    public void iniciarSeguimientoDescargas() {
        if (runnableSeguimientoDescargas.isRunning()) {
            if (runnableSeguimientoDescargas.isInterrupted())
                runnableSeguimientoDescargas.setInterrupted(false);
        } else {
            new Thread(runnableSeguimientoDescargas).start();
        }
    }

    /**
     * Polls DownloadManager about every 400 ms and posts an overall percentage to
     * handlerBarraProgreso. It stops when the interrupted flag is raised or when nothing is left
     * downloading. The flags are volatile because the UI thread reads and writes them while this
     * thread loops.
     */
    private class RunnableSeguimientoDescargas implements Runnable {
        private volatile boolean running;
        private volatile boolean interrupted;

        private final Context context;

        public RunnableSeguimientoDescargas(Context context) {
            this.context = context;
            interrupted = false;
        }

        /**
         * Download count seen on the first pass that found any, used as the baseline for the
         * file-count percentage; it is reset each time run starts.
         */
        private int nTotalDescargar;
        private int nTotalDescargados;

        @Override
        public void run() {
            // Each run starts with a lowered flag and fresh counters, so a new thread does not
            // inherit the previous totals.
            interrupted = false;
            nTotalDescargar = 0;
            nTotalDescargados = 0;

            int nPercent;

            Log.v(TAG, "Iniciamos Run en RunnableSeguimientoDescargas");
            running = true;
            while (!interrupted) {
                DownloadManager.Query query = new DownloadManager.Query();
                // Only downloads still pending or running are counted, so finished ones drop out
                // of the cursor.
                query.setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING);

                DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                Cursor cursor = manager.query(query);

                // Set once, from the first non-empty poll: 4 downloads at first makes the total 4,
                // and a later poll with 1 left gives 3 downloaded.
                if (nTotalDescargar == 0) {
                    nTotalDescargar = cursor.getCount();
                }
                nTotalDescargados = nTotalDescargar - cursor.getCount();
                Log.v(TAG, "NtotalDescargados: " + nTotalDescargados + " - NtotalDescargar: " + nTotalDescargar);
                String title;
                long fileBytesSoFar;
                long fileSize;
                long bytesSoFarTotal = 0;
                long fileSizeTotal = 0;
                while (cursor.moveToNext()) {
                    title = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));
                    // Bytes are summed only for downloads whose title starts with the app's
                    // prefix, while the file counts above include every pending or running
                    // download.
                    if (!TextUtils.isEmpty(title) && title.startsWith("AMIR descarga ")) {
                        Log.v(TAG, "Contabilizando datos descarga de " + title);
                        fileSize = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        fileBytesSoFar = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        fileSizeTotal += fileSize;
                        bytesSoFarTotal += fileBytesSoFar;
                    }
                }
                cursor.close();
                Log.v(TAG, "Descargado: " + bytesSoFarTotal + "/" + fileSizeTotal);

                // DownloadManager reports -1 for a total size it does not know yet, which can make
                // the sum negative; then the percentage falls back to files, for example 3 of 4
                // gives 75.
                if (fileSizeTotal < 0 && nTotalDescargar > 0) {
                    nPercent = Math.round((((float) nTotalDescargados / nTotalDescargar) * 100));
                    Log.v(TAG, "Calculo en base a número de ficheros");
                } else if (fileSizeTotal > 0) {
                    nPercent = Math.round((((float) bytesSoFarTotal / fileSizeTotal) * 100));
                    Log.v(TAG, "Calculo en base a tamaño real");
                } else {
                    Log.v(TAG, "Descarga completada. Se interrumpirá");
                    nPercent = 101;
                    interrupted = true;
                }

                Log.v(TAG, "Porcentaje calculado para notificar: " + nPercent);

                // A fresh Message and Bundle are built on each pass, since a sent message belongs
                // to the handler queue.
                Message msgHandler = new Message();
                Bundle msgBundle = new Bundle();
                msgBundle.putInt(BarraProgresoHandler.MSG_HANDLER_PERCENT_DOWNLOAD, nPercent);
                msgHandler.setData(msgBundle);
                handlerBarraProgreso.sendMessage(msgHandler);

                try {
                    Log.v(TAG, "Iniciamos Sleep en RunnableSeguimientoDescargas");
                    // Skips the sleep once finished so the thread ends at once.
                    if (!interrupted)
                        Thread.sleep(400);
                } catch (InterruptedException e) {
                    // An interrupt only logs; the loop still ends only through the interrupted
                    // flag.
                    Log.e(TAG,"Excepción re-programando la barra de progreso, en el thread-sleep", e);
                }
            }
            // Lowered after the loop so iniciarSeguimientoDescargas starts a new thread next time.
            running = false;
            Log.v(TAG, "Finalizamos Run en RunnableSeguimientoDescargas");
        }

        public boolean isInterrupted() {
            return interrupted;
        }

        public boolean isRunning() {
            return running;
        }

        /**
         * Raised by onPause and lowered by iniciarSeguimientoDescargas; the loop checks it once
         * per pass.
         */
        public void setInterrupted(boolean interrupted) {
            this.interrupted = interrupted;
        }
    }
}
