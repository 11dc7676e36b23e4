/*
 * Hosts the city-choice screen: a single container that swaps between a city list page and a city
 * detail page, a toolbar driven by the shared CitiesViewModel, and an about dialog. The view
 * model's LiveData sets the toolbar title, the up arrow and which city to open, and opening a city
 * hands it to CityBusApplication before starting MainActivity and closing this screen. Back
 * presses are offered first to the fragment on screen, then handled by page: double-press to quit
 * on the list, or leave the detail page by opening the city or returning to the list. The current
 * page number is kept across recreation through the saved state bundle.
 */
package ua.in.citybus;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.appbar.AppBarLayout;

import java.util.Locale;

import app.cities.ui.CitiesFragment;
import app.cities.ui.CitiesViewModel;
import app.cities.ui.CityItemFragment;

import app.base.InfoDialog;

import app.common.BaseTabFragment;

import ua.in.citybus.kharkiv.R;
import ua.in.citybus.model.City;

import app.core.AppPrefs;
import app.core.CityBusUtils;

public class CitiesActivity extends AppCompatActivity {

    /**
     * Set in onCreate; showFragment and showAboutDialog check it for null, so they do nothing if
     * called before then.
     */
    private FragmentManager fragmentManager;
    private CitiesViewModel viewModel;
    /**
     * Page number (1 list, 2 detail) used by onBackPressed; showPage does not change it, so it
     * only moves when setCurrentPage is called.
     */
    private int currentPage;
    /**
     * Starts at zero, so the first back press on the list shows the quit toast rather than
     * quitting.
     */
    private long lastBackPressTime = 0;

    /**
     * A title id of zero or below leaves the title unchanged; the detail page title also expands
     * the app bar, which requires the toolbar's parent to be an AppBarLayout or the cast throws.
     */
    private static void setToolbarTitle(Toolbar toolbar, Integer titleId) {
       if (titleId > 0) {
           toolbar.setTitle(titleId);
           if (titleId == R.string.cities_item_title) {
               AppBarLayout appBarLayout = (AppBarLayout)toolbar.getParent();
               appBarLayout.setExpanded(true);
           }
       }
    }

    private void setNavigationVisible(Boolean visible) {
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(visible);
            actionBar.setDisplayShowHomeEnabled(visible);
        }
    }

    /**
     * Reuses the fragment already registered under the tag, otherwise creates one by reflection,
     * which needs a public no-argument constructor. Nothing happens while finishing, before
     * onCreate sets the manager, or once the manager has saved its state.
     */
    private void showFragment(Class<? extends Fragment> fragmentCls, String tag) {
        if (isFinishing() || fragmentManager == null || fragmentManager.isStateSaved()) {
            return;
        }
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment == null) {
            try {
                fragment = fragmentCls.newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (fragment != null) {
            fragmentManager
                    .beginTransaction()
                    .replace(R.id.fragment_container, fragment, tag)
                    .addToBackStack(tag)
                    .commit();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Runs before onCreate, so it relies on AppPrefs already being initialised by the
        // application; "default" keeps the system locale.
        String lang = AppPrefs.getAppLanguage();
        if (!lang.equals("default")) {
            Locale locale = new Locale(lang);
            base = CityBusUtils.applyLocale(base, locale);
        }
        super.attachBaseContext(base);
    }

    /**
     * Finishing after startActivity removes this screen from the task, so back from MainActivity
     * does not return here; a null city does nothing.
     */
    public void selectCity(City city) {
        if (city == null) {
            return;
        }
        CityBusApplication.setCurrentCity(city);
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    public void setCurrentPage(int page) {
        this.currentPage = page;
    }

    /**
     * Only pages 1 and 2 map to a fragment class and back-stack tag; any other number returns
     * without change.
     */
    public void showPage(int page) {
        Class<? extends Fragment> fragmentCls;
        String tag;

        switch (page) {
            case 1:
                fragmentCls = CitiesFragment.class;
                tag = "cities_list_fragment";
                break;
            case 2:
                fragmentCls = CityItemFragment.class;
                tag = "cities_item_fragment";
                break;
            default:
                return;
        }
        showFragment(fragmentCls, tag);
    }

    public void showAboutDialog() {
        Bundle args = new Bundle();
        View anchor = findViewById(R.id.fragment_container);
        if (anchor != null) {
            // Anchors the dialog at the top-right corner of the fragment container in screen
            // coordinates; without the container only the icon, title and text are passed.
            args.putInt("centerX", (int) (CityBusUtils.getAbsoluteX(anchor) + anchor.getWidth()));
            args.putInt("centerY", (int) CityBusUtils.getAbsoluteY(anchor));
            args.putInt("orientation", getResources().getConfiguration().orientation);
        }
        args.putInt("resource_icon", R.drawable.ic_info);
        args.putInt("resource_title", R.string.cities_about_title);
        args.putString("message", getString(R.string.cities_about_text));
        InfoDialog dialog = new InfoDialog();
        dialog.setArguments(args);
        // Skipped once state is saved, because showing a dialog fragment then would commit after
        // onSaveInstanceState.
        if (fragmentManager != null && !fragmentManager.isStateSaved()) {
            dialog.show(fragmentManager, "cities_about_dialog");
        }
    }

    @Override
    public void onBackPressed() {
        BaseTabFragment tabFragment = (BaseTabFragment)fragmentManager.findFragmentById(R.id.fragment_container);
        // A true result means the fragment consumed the press.
        if (tabFragment == null || tabFragment.onBackPressed()) { return; }
        // On the city list a second press within 3.5 seconds quits.
        if (currentPage == 1) {
            long backTime = System.currentTimeMillis();
            if (backTime - lastBackPressTime < 3500) {
                finish();
            } else {
                Toast.makeText(this, R.string.nav_quit_message, Toast.LENGTH_LONG).show();
                lastBackPressTime = backTime;
            }
        } else if (fragmentManager.getBackStackEntryCount() == 1 && viewModel.selectedCity != null) {
            // A stored database version above zero leads to opening the city directly; otherwise
            // the list is shown instead of leaving the screen.
            if (AppPrefs.getDbCurrentVersion(viewModel.selectedCity.getId()) > 0) {
                selectCity(viewModel.selectedCity);
            } else {
                showPage(1);
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle state) {
        // The theme must be set before super.onCreate and setContentView for the inflated views to
        // use it.
        if (AppPrefs.getAppStyle() == 1) {
            setTheme(R.style.AppTheme_NoActionBar_Rounded);
        }
        super.onCreate(state);
        setContentView(R.layout.activity_cities);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        viewModel = new ViewModelProvider(this).get(CitiesViewModel.class);
        viewModel.title.observe(this, (Integer titleId) -> setToolbarTitle(toolbar, titleId));
        viewModel.navigationVisible.observe(this, this::setNavigationVisible);
        viewModel.cityToOpen.observe(this, this::selectCity);
        fragmentManager = getSupportFragmentManager();
        // On a fresh start a non-zero "city_id" extra opens the detail page with that city and its
        // stored database version; on recreation the fragment manager restores the fragments, so
        // only currentPage is read back.
        if (state == null) {
            long cityId = getIntent().getLongExtra("city_id", 0);
            if (cityId != 0) {
                viewModel.selectedCity = CityBusApplication.getDataRepository().findCity(cityId);
                viewModel.cityDbVersion.setValue(AppPrefs.getDbCurrentVersion(cityId));
                showPage(2);
            } else {
                showPage(1);
            }
        } else {
            currentPage = state.getInt("current_page");
        }
        // Passing false means the fetch only posts a config-changed event and does not start
        // update checks.
        CityBusApplication.getInstance().fetchRemoteConfig(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.cities, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_action_about) {
            showAboutDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        state.putInt("current_page", currentPage);
        super.onSaveInstanceState(state);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        // Returns the superclass result after the back handling has already run.
        return super.onSupportNavigateUp();
    }
}
