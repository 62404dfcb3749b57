/*
 * Shows the main menu categories from the local database as a grid and lets the user open one, or
 * shows a warning with download and demo-copy buttons when no menu rows exist. A tap goes through
 * selectItem, which registers this fragment with ScreenManager and opens the screen keyed by the
 * category name. A pull-down on the swipe layout, when the device country is TR and a menu is
 * loaded, runs LowercaseDescriptionTask and then starts Turkish speech recognition. The spoken
 * result returns to onActivityResult, which shows help, triggers a scenario or sends an on/off or
 * up/down value to a device over KNX. Shared state (context, menuItems, position, locale) is set
 * in onCreateView, so the callbacks assume that method has already run.
 */
package tr.bradetec.smarthome.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import knx.model.ComponentConfig;
import knx.model.FunctionCategory;
import knx.model.ObjectBinding;
import knx.model.SceneItem;
import tr.bradetec.smarthome.AppSettings;
import tr.bradetec.smarthome.DwlDbActivity;
import tr.bradetec.smarthome.PrefixedLogger;
import tr.bradetec.smarthome.R;
import tr.bradetec.smarthome.ScreenManager;
import tr.bradetec.smarthome.SmartHomeUtils;
import tr.bradetec.smarthome.SpeechTipActivity;
import tr.bradetec.smarthome.adapter.MenuAdapter;
import tr.bradetec.smarthome.database.DatabaseManager;
import tr.bradetec.smarthome.tasks.WriteKnxTask;

public class MenuGridFragment extends Fragment
{
  private static final PrefixedLogger log = new PrefixedLogger("MenuGridFragment");
  
  /** Context */
  private Context context;
  
  private GridView gridView;
  
  /**
   * Main menu rows as read from the database; null or empty means no usable database, and list
   * indices are the grid positions used by selectItem.
   */
  private List<FunctionCategory> menuItems;
  
  /**
   * Yeni veritabani dosyasini indirmek icin.
   */
  LinearLayout warningLayout;
  /**
   * Shown only inside the warning layout; its click starts DwlDbActivity with request code 1,
   * whose return makes onActivityResult reload the menu.
   */
  Button openDbButton;

  /**
   * Yeni demo veritabani dosyasini kopyalamak icin.
   */
  Button createDemoDbButton;
  
  private MenuAdapter adapter;
  
  /**
   * The pull gesture here does not reload the grid; it is the entry point to the voice command
   * flow.
   */
  private SwipeRefreshLayout swipeRefresh;
  
  /** Arayuzdeki konumu */
  private int position = 0;
  
  /** <code>true</code> ise menu fragment'inin yaninda icerik de gosterilir. */
  public boolean menuContentShown;
  
  /**
   * Ses girisi icin REQUEST_CODE
   */
  private final int speechRequestCode = 100;
  
  /**
   * Telefondaki sistem dili. Ses komutu icin Turkce'nin secilmesi gerek.
   * Turkce degilse ses komutlari desteklenmiyor.
   */
  Locale locale = null;

  /**
   * Komutun sonundaki 'ac' kelimesi.
   */
  private final String openWord = "aç";

  /**
   * Komutun sonundaki 'kapat' kelimesi.
   */
  private final String closeWord = "kapat";

  /**
   * Senaryo komutunun basindaki 'senaryo' kelimesi.
   */
  private final String scenarioWord = "senaryo";
  
  /**
   * Ses komutlari yardimini acan kelime.
   */
  private final String helpWord = "yardım";

  /**
   * requestCode <code>1</code>: veritabani indirme ekranindan donus.
   * requestCode <code>100</code>: ses tanima sonucu.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Request code 1 comes from the download button and speechRequestCode from
    // startVoiceRecognition; any other code is ignored.
    super.onActivityResult(requestCode, resultCode, data);

    log.debug("onActivityResult");

    if (requestCode == 1)
    {
      // Menuyu yeniden yukle.
      reloadMenu();
    }
    else if (requestCode == speechRequestCode)
    {
      // A cancelled recognition or a missing result intent only logs the result code.
      if (resultCode == Activity.RESULT_OK && data != null)
      {
        // The first alternative decides which kind of command was spoken, but the whole list is
        // handed to the database lookups so other transcriptions can still match.
        ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

        // Debug kayitlarini yazdir.
        for (String result : results)
        {
          log.debug("result: " + result);
        }

        // En yakin komutu veritabaninda ara.
        if (results.size() > 0)
        {
          // Only this first alternative is trimmed; the remaining alternatives are used as
          // returned.
          String spokenText = results.get(0).trim();
          DatabaseManager databaseManager = new DatabaseManager(context);

          if (spokenText.equalsIgnoreCase(helpWord))
          {
            log.debug("Speech recognation help.");

            final Dialog dialog = new Dialog(context);
            dialog.setContentView(R.layout.speech_help);
            dialog.setTitle("Ses Komutları Yardımı");
            dialog.setCancelable(true);
  
            Button btnOk = (Button) dialog.findViewById(R.id.btnOk);
            btnOk.setOnClickListener(new View.OnClickListener()
            {
              @Override
              public void onClick(View view)
              {
                dialog.dismiss();
              }
            });
  
            dialog.show();
          }
          else if (spokenText.startsWith(scenarioWord + " "))
          {
            log.debug("Speech recognation scenario.");

            // Komuttan senaryo kelimesini cikar.
            for (int i = 0; i < results.size(); i++)
            {
              // replace removes every occurrence of "senaryo " in each alternative, so "senaryo
              // sabah" becomes "sabah" before the lookup.
              results.set(i, results.get(i).replace(scenarioWord + " ", ""));
            }

            // Sonuclara uyan senaryoyu bul.
            SceneItem scenario = databaseManager.getScenarioByName(results);
            
            // A null scenario means none of the stripped alternatives matched a stored scenario
            // name.
            if (scenario != null)
            {
              log.debug("Speech recognation scenario " + scenario.getName() + " triggering...");
              Toast.makeText(context, scenario.getName() + " isimli senaryo tetiklenecek.", Toast.LENGTH_SHORT).show();
              ScenarioListFragment.triggerScenario(context, scenario.getId());
            }
            else
            {
              log.debug("Speech recognation scenario cannot be found.");
              Toast.makeText(context, "Senaryo bulunamadı! " + spokenText, Toast.LENGTH_SHORT).show();
            }
          }
          else
          {
            // Defaults for an on/off write; only the suffix checks below and the blind case change
            // them.
            String addType = "ONOFF";
            String knxVal = "00";
            String command = null;
            String devicename = null;

            // Komuttan acik komutunu temizle.
            if (spokenText.endsWith(" " + openWord))
            {
              command = openWord;
              knxVal = "01";
              // devicename is used only in the not-found message; the lookup itself uses the
              // stripped alternatives.
              devicename = spokenText.replace(" " + openWord, "");

              for (int i = 0; i < results.size(); i++)
              {
                results.set(i, results.get(i).replace(" " + openWord, ""));
              }
            }
            else if (spokenText.endsWith(" " + closeWord))
            {
              command = closeWord;
              knxVal = "00";
              devicename = spokenText.replace(" " + closeWord, "");

              for (int i = 0; i < results.size(); i++)
              {
                results.set(i, results.get(i).replace(" " + closeWord, ""));
              }
            }
            else
            {
              log.debug("Command could not be found.");
              Toast.makeText(context, "Komut algılanamadı! " + spokenText, Toast.LENGTH_SHORT).show();
              // Without an "aç" or "kapat" suffix no device lookup or KNX write happens.
              return;
            }

            ComponentConfig device = databaseManager.getDeviceByName(results);
            
            if (device != null)
            {
              // A device whose name is "BLIND" gets a direction instead of a bit: "panjur kapat"
              // gives "00", which becomes "down" with addType "UPDOWN", while "aç" gives "up".
              if (device.getName().equals("BLIND"))
              {
                // Panjur icin acma/kapama yukari/asagi olarak gonderilir.
                if (knxVal.equals("00"))
                {
                  knxVal = "down";
                }
                else
                {
                  knxVal = "up";
                }
  
                addType = "UPDOWN";
              }
  
              log.debug("Sending " + knxVal + " for " + device.getDataPoint() + ", command=" + command + ", addType=" + addType + ", knxVal=" + knxVal);
  
              ObjectBinding object = new ObjectBinding(device, false, addType, knxVal);
  
              // The binding needs the KNX link record loaded by the device's link id before the
              // write task can run.
              object.setOwner(databaseManager.getKnxLink(device.getKnxLinkId()));
              // The write runs asynchronously, so the toast below reports that the command was
              // sent, not that the device accepted it.
              new WriteKnxTask(object).execute(new Void[0]);
  
              Toast.makeText(context, device.getDataPoint() + " isimli cihaza " + command + " komutu yollandı.", Toast.LENGTH_SHORT).show();
            }
            else
            {
              log.debug("Device could not be found.");
              Toast.makeText(context, "Cihaz bulunamadı! " + devicename, Toast.LENGTH_SHORT).show();
            }
          }
        }
      }
      else
      {
        log.debug("resultCode=" + resultCode);
      }
    }
  }

  /**
   * Selects the {@link FunctionCategory} at the given index and shows its screen.
   *
   * @param position The index of each {@link FunctionCategory} existing on the {@link #menuItems}.
   */
  private void selectItem(int position)
  {
    // ScreenManager'e bu fragment'i set et.
    ScreenManager.getInstance().setFragment(this);
    
    // With three items, position 3 or -1 returns here; ScreenManager has already been given this
    // fragment, but no screen opens.
    if (menuItems == null || menuItems.size() == 0 || menuItems.size() <= position || position < 0)
    {
      return;
    }

    this.position = position;

    // Update selected item
    gridView.setItemChecked(position, true);

    // A category named X opens the screen registered under "MENU_X".
    String menuName = "MENU_" + menuItems.get(position).getName();

    ScreenManager.getInstance().showFragmentOrActivity(context, menuName, null);
  }

  private void startVoiceRecognition()
  {
    // The recognizer language is fixed to tr-TR whatever the device locale is, matching the
    // Turkish command words above.
    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, new Locale("tr", "TR").toLanguageTag());
    intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Komut vermek için konuşun.\nSeçenekler için \"Yardım\" deyin.");

    try
    {
      // Started from the fragment so the result arrives in this fragment's onActivityResult with
      // speechRequestCode.
      startActivityForResult(intent, speechRequestCode);
    }
    catch (ActivityNotFoundException e)
    {
      // Devices with no speech recognition activity get a toast instead of an exception.
      Toast.makeText(getActivity().getApplicationContext(), "Bu cihazda ses komutları desteklenmiyor.", Toast.LENGTH_SHORT).show();
    }
  }

  private void showSpeechTip()
  {
    // The tip is skipped when no menu is loaded; otherwise it opens on each onCreateView until the
    // "speech_tip_dont_show" preference is true.
    if (menuItems != null && menuItems.size() > 0)
    {
      boolean speechTipActivityDisabled = context.getSharedPreferences("tr.bradetec.smarthome.general", Activity.MODE_PRIVATE).getBoolean("speech_tip_dont_show", false);
      
      if (!speechTipActivityDisabled)
      {
        Intent intent = new Intent(context, SpeechTipActivity.class);
  
        // Ses komutlari tip activity'si burada acilacak.
        startActivity(intent);
      }
    }
  }
  
  /**
   * Reloads the menu list.
   */
  private void reloadMenu()
  {
    // If the database still has no main menu rows, nothing changes and the warning layout stays
    // visible.
    DatabaseManager database = new DatabaseManager(context);
    
    menuItems = database.getMainMenus();
    
    // Esas veritabanina menu gelmisse listeyi doldur.
    if (menuItems != null && menuItems.size() > 0)
    {
      warningLayout.setVisibility(View.GONE);
      gridView.setVisibility(View.VISIBLE);

      adapter.fragment = this;
      adapter.setItems(menuItems);
      adapter.notifyDataSetChanged();
    }
  }
  
  /**
   *  Veritabanini demo klasorunden kopyalar.
   */
  private void copyDemoDatabase()
  {
    //Open your local db as the input stream
    InputStream is;
    // Overwrites the "smart_home" database file with the bundled demo.db asset in 1024-byte
    // chunks; the loop ends when read returns 0 or -1.
    try
    {
      is = context.getAssets().open("demo.db");
      String outFileName = context.getDatabasePath("smart_home").toString();
      
      //Open the empty db as the output stream
      OutputStream output = new FileOutputStream(outFileName);
      
      //transfer bytes from the inputfile to the outputfile
      byte[] buffer = new byte[1024];
      int length;
      while ((length = is.read(buffer)) > 0)
      {
        output.write(buffer, 0, length);
      }
      
      //Close the streams
      output.flush();
      output.close();
      is.close();

      // Settings, menu entries and schema checks cached from the old database are dropped.
      AppSettings.clearCache();
      SmartHomeUtils.resetEntries();
      DatabaseManager.resetFlags();
    }
    catch (Exception e)
    {
      // Any failure is only printed; the button handler still calls reloadMenu, which leaves the
      // warning shown if no menu rows can be read.
      e.printStackTrace();
    }
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    log.debug("onCreateView");

    final View view = inflater.inflate(R.layout.fragment_menu_grid, container, false);

    gridView = (GridView) view.findViewById(R.id.gridview);
    warningLayout = (LinearLayout) view.findViewById(R.id.layWarning);
    openDbButton = (Button) view.findViewById(R.id.btnOpenDwlDb);
    createDemoDbButton = (Button) view.findViewById(R.id.btnCreateDemoDb);
    gridView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    
    // context must be set before any DatabaseManager here, and LowercaseDescriptionTask and the
    // listeners below read it later.
    context = getActivity(); 
    
    // Locale'yi gene de kaydet.
    if (locale == null)
    {
      // Only the country of this locale is checked later; "TR" enables the speech tip and the
      // pull-down voice command.
      locale = context.getResources().getConfiguration().locale;
    }

    // Refresh gesture.
    swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
    swipeRefresh.setRefreshing(false);
    swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
    {
      @Override
      public void onRefresh()
      {
        log.debug("swiperefresh onRefresh");
        
        // Menu yuklenmemisse yenilemeye gerek yok.
        if (menuItems != null && menuItems.size() > 0)
        {
          // On other countries the pull-down does nothing but log the country.
          if (locale != null && locale.getCountry().equals("TR"))
          {
            // Kucuk harfli aciklamalar hazirlandiktan sonra ses tanima baslar.
            LowercaseDescriptionTask task = new LowercaseDescriptionTask();
            task.execute(new String[0]);
          }
          else
          {
            log.debug("Locale is " + locale.getCountry());
          }
        }
        // The pull-down is handled; the layout takes the next one.
        swipeRefresh.setRefreshing(false);
      }
    });
    
    // Fragment'in yaninda rightContent varmi bilmemiz lazim.
    View fragmentContainer = getActivity().findViewById(R.id.menuContentLayout);
    // The menu is in two-pane mode only when the activity has a visible menuContentLayout next to
    // this fragment.
    menuContentShown = (fragmentContainer != null && fragmentContainer.getVisibility() == View.VISIBLE);
    
    // ScreenManager is told landscape for the two-pane layout and portrait otherwise, based on
    // that layout rather than the actual device rotation.
    ScreenManager.getInstance().setOrientation(menuContentShown ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT);

    // Load list items of selected menu and bind them to the 'gridView' with 'adapter'.
    DatabaseManager database = new DatabaseManager(context);
    menuItems = database.getMainMenus();

    // Menude item yoksa database olmamistir.
    // Bu durumda uyari ve veritabani butonlari gosterilir.
    if (menuItems == null || menuItems.size() == 0)
    {
      log.warn("menu yok!");
      
      gridView.setVisibility(View.GONE);
      warningLayout.setVisibility(View.VISIBLE);
      
      // Dowload DB dosyasi indirme ekranina gider.
      openDbButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          Intent intent = new Intent(context, DwlDbActivity.class);
          // Request code 1 makes onActivityResult call reloadMenu when the download screen
          // returns.
          startActivityForResult(intent, 1);
        }
      });

      createDemoDbButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          // Bu buton kullanildiginda demo veritabani kopyalanir ve menu yeniden yuklenir.
          v.setEnabled(false);
          
          copyDemoDatabase();
          
          reloadMenu();
          
          v.setEnabled(true);
        }
      });
    }
    
    // The adapter is created even when menuItems is null or empty; reloadMenu fills it later once
    // a database exists.
    adapter = new MenuAdapter(context, R.layout._menu_list_item, menuItems, false);
    adapter.fragment = this;
    gridView.setAdapter(adapter);
    
    // Select the clicked item.
    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
        selectItem(position);
      }
    });
    
    // A NOTIFICATION argument means a screen must be shown on top of this menu straight away.
    if (getArguments() != null && getArguments().getBoolean("NOTIFICATION", false))
    {
      // Bu sayfanin uzerinde ekran gosterilecek.
      getArguments().remove("NOTIFICATION");
      // The flags are removed from the fragment's own argument bundle, so a later onCreateView
      // does not show the notification screen again.
      getArguments().remove("app_to_front");

      ScreenManager.getInstance().setFragment(this);
      ScreenManager.getInstance().showScreen(null, getArguments());
    }
    else
    {
      // After recreation the saved position is restored, but the item is reopened only in two-pane
      // layout; otherwise only the index is kept.
      if (savedInstanceState != null)
      {
        position = savedInstanceState.getInt("position", 0);
        if (menuContentShown)
        {
          selectItem(position);
        }
      }

      // Ses komutlari icin Turkce'yi destekliyor mu kontrolu icin.
      if (locale != null && locale.getCountry().equals("TR"))
      {
        showSpeechTip();
      }
    }

    return view;
  }
  
  @Override
  public void onDestroy()
  {
    super.onDestroy();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // Read back in onCreateView and used by onStart to re-highlight the item.
    outState.putInt("position", position);
  }
  
  @Override
  public void onStart()
  {
    super.onStart();
    
    // When in two-pane layout, set the gridview to highlight the selected item
    if (menuContentShown)
    {
      // Single-pane mode leaves the grid unchecked, because there the selection opens a separate
      // screen.
      gridView.setItemChecked(position, true);
    }
  }

  /**
   * Cihaz ve senaryo tablolarina kucuk harfli aciklama kolonlarini ekler,
   * gerekirse doldurur ve ardindan ses tanimayi baslatir.
   */
  class LowercaseDescriptionTask extends AsyncTask
  {
    ProgressDialog progressDialog = null;
    /**
     * Created together with the task, so it uses the fragment's context from the moment the
     * pull-down happened.
     */
    DatabaseManager database = new DatabaseManager(context);

    boolean devicesNeedLowercase = false;
    boolean scenariosNeedLowercase = false;

    protected String saveLowercaseDescriptions(String... params)
    {
      // These flags are set in onPreExecute, so on a pull-down after the columns already exist
      // this method writes nothing.
      if (devicesNeedLowercase)
      {
        log.debug("Saving Lowercase Descriptions For Devices...");
        database.saveAllLowercaseDeviceDescriptions();
        log.debug("Saved Lowercase Descriptions For Devices.");
      }

      if (scenariosNeedLowercase)
      {
        log.debug("Saving Lowercase Descriptions For Scenarios...");
        database.saveAllLowercaseScenarioDescriptions();
        log.debug("Saved Lowercase Descriptions For Scenarios.");
      }

      return null;
    }

    protected void onPostExecuteResult(String result)
    {
      // The AsyncTask base hook is still called from this typed helper, which the raw
      // onPostExecute override forwards to.
      super.onPostExecute(result);
      
      // Progress dialog varsa kapat.
      if (progressDialog != null)
      {
        progressDialog.dismiss();
      }

      // Recognition starts only after the lowercase fill and the dialog dismissal, so voice
      // lookups run against filled columns.
      startVoiceRecognition();
    }

    @Override
    protected Object doInBackground(Object[] params)
    {
      // The cast works because the task is started with a String[] array, which the raw varargs
      // receive as-is.
      return saveLowercaseDescriptions((String[]) params);
    }

    @Override
    protected void onPostExecute(Object result)
    {
      onPostExecuteResult((String) result);
    }
    
    @Override
    protected void onPreExecute()
    {
      super.onPreExecute();

      // A true result is taken to mean the column was just created, so the fill work happens only
      // the first time.
      devicesNeedLowercase = database.addColumn("devices", "DescriptionLower");
      scenariosNeedLowercase = database.addColumn("scenarios", "DescriptionLower");

      // Kolonlar yeni eklendiyse bekleme mesaji goster.
      if (devicesNeedLowercase || scenariosNeedLowercase)
      {
        // The dialog cannot be cancelled, so the user waits until onPostExecute dismisses it.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("İlk ayarlar yapılıyor, lütfen bekleyiniz.\nYükleniyor...");
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();
      }
    }
  }
}
