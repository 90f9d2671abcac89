/*
 * Keeps a list of dated entries and persists them in the private file HMD3.txt as one "millis
 * text" line per entry. Each entry is a button labelled with the number of days from today to its
 * date, then a description. onCreate first converts an older HMD.txt, stored as number-line and
 * text-line pairs, whenever HMD3.txt cannot be opened; it then builds a button for each stored
 * entry whose date lies in the future. onClick switches between an empty start view, the list view
 * with picker and editor, and a large view showing only the day count, tracking the selected
 * button in BTakt. onStop writes every button back to HMD3.txt.
 */
package wkt.homada.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;

public class MainActivity extends Activity implements View.OnClickListener, DatePicker.OnDateChangedListener  {
	
	/**
	 * Day count of the selected entry as text, taken from its label before the first space;
	 * setTextSize sizes the large view by its length.
	 */
	private String Tageszahl = "0";
	private String Beschreibung;
	/**
	 * Either "P" or "L"; setTextSize picks its divisors by this value.
	 */
	private String Ori;
	private String DebuggString ;
	
	private LinearLayout LL1;

	private Button BTGrossansicht;
	private Button BTStartansicht;
	private Button BTplus;
	private Button BTmin;
	private Button BTakt;
	private TextView TV1;
	private EditText ED1;
	private DatePicker DP1;
	private ScrollView SV1;
	/**
	 * Heute holds the date the picker showed at creation; Datum is a working calendar reused for
	 * every parsed or picked date.
	 */
	private Calendar Heute;
	private Calendar Datum;

	@Override
	public void onStart(){
		DebuggString = DebuggString + "S";
		super.onStart();	
	}
	
	@Override
	public void onResume(){
		DebuggString = DebuggString + "R";
		super.onResume();
		}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		DebuggString = DebuggString + "I";
		outState.putBoolean("RESTART",true);
	    super.onSaveInstanceState(outState);
	}
	
	  @Override
	  protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		

		DebuggString = DebuggString + "C";

        // Window features must be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
		setContentView(R.layout.activity_main);

		// A null BTakt means no entry is selected, which onClick uses to choose the empty start
		// view.
		BTakt = null ;
		Ori = "P" ;
		Heute = Calendar.getInstance();
		Datum = Calendar.getInstance();
		LL1 = (LinearLayout) findViewById(R.id.LinearLayout1);
		ED1 = (EditText) findViewById(R.id.editText1);
		
		BTGrossansicht = (Button) findViewById(R.id.button1);
		BTGrossansicht.setOnClickListener(this);
		BTGrossansicht.setTextSize(22);
		
		BTStartansicht = (Button) findViewById(R.id.button2);
		BTStartansicht.setOnClickListener(this);
		
		BTplus = (Button) findViewById(R.id.buttonPlus) ;
		BTplus.setOnClickListener(this);
		BTplus.setTextSize(22);
		
		BTmin = (Button) findViewById(R.id.buttonMin) ;
		BTmin.setOnClickListener(this);
		BTmin.setTextSize(22);
		
		SV1 = (ScrollView) findViewById(R.id.scrollView1);
		
		DP1 = (DatePicker) findViewById(R.id.datePicker1) ;
		TV1 = (TextView) findViewById(R.id.textView1);

		// Calendar.set keeps the time of day, so Heute and Datum can differ by hours; the day
		// counts below round these away.
		Heute.set(DP1.getYear(), DP1.getMonth(), DP1.getDayOfMonth() ); 

		// Registers this activity, so every picker change relabels the selected button through
		// onDateChanged.
		DP1.init(DP1.getYear(),DP1.getMonth(),DP1.getDayOfMonth(), MainActivity.this) ;
		
		ED1.addTextChangedListener(new TextWatcher(){
		        public void afterTextChanged(Editable s) {
		        }

		        public void beforeTextChanged(CharSequence s, int start, int count,
		                        int after) {
		        }

		        public void onTextChanged(CharSequence s, int start, int before,
		                        int count) {
		        	Beschreibung = ED1.getText().toString();
		        	// Needs a selected button. BTakt is set before ED1 is shown, and ED1 restores no saved text.
		        	BTakt.setText(Tageszahl + " " + Beschreibung ) ;
		        }
		}); 
		
		// Any IOException here, including a missing file, triggers the conversion from HMD.txt.
		try {
			FileInputStream fis = openFileInput("HMD3.txt" );
			fis.close() ;
		} catch (IOException e1) {
			try {
		        String FILENAME = "HMD.txt" ;
		        FileInputStream fis = openFileInput(FILENAME);
				InputStreamReader isr = new InputStreamReader(fis);
				BufferedReader bur = new BufferedReader(isr);
				String sZahl ;
				String sText ;
				String sLine ;
			
			    // HMD.txt is opened first, so if it is missing HMD3.txt is not created and the
			    // loader below finds nothing.
			    FileOutputStream fos = openFileOutput( "HMD3.txt",Context.MODE_PRIVATE);
				
				sZahl = bur.readLine() ;
				while(sZahl != null)
				{
				  sText = bur.readLine() ;
				  
				  // Each number-line and text-line pair becomes one "number text" line, the format
				  // the loader reads.
				  sLine = sZahl + " " + sText + "\n" ;
				  fos.write(sLine.getBytes() ) ;

				  sZahl = bur.readLine() ;
				}
				fis.close() ;
				isr.close() ;

				
				bur.close() ;
				fos.close();
				
			} catch (IOException e) {
			}
		}		
		
		try {
		String FILENAME = "HMD3.txt" ;
        FileInputStream fis = openFileInput(FILENAME);
		InputStreamReader isr = new InputStreamReader(fis);
		BufferedReader bur = new BufferedReader(isr);
		String sZahl ;
		String sText ;
		

	    int p ;
		
		String sLine = bur.readLine() ;
		while(sLine != null)
		{
		  // Splitting at the first space lets the text itself contain spaces; lines with no space
		  // are skipped.
		  p = sLine.indexOf(" ") ;
		  if(p > -1)
		  {
		    sZahl = sLine.substring(0,p) ;
		    sText = sLine.substring(p+1,sLine.length()) ;

		    try { 
			  // An unparseable number leaves Datum at the previous entry's date.
			  Datum.setTimeInMillis(Long.parseLong(sZahl)) ; 
		      } // try
		    catch (NumberFormatException e) {}
		    
		    if( sLine != null)
		    { 
		      long dTime = Datum.getTimeInMillis() - Heute.getTimeInMillis() ;
		      // Example: a difference of 2 days 15 hours is 2.625 days, which rounds to 3.
		      int tz = (int)Math.round(dTime / (1000.0 * 60 * 60 * 24) ) ;
			
			  // Entries dated today or earlier get no button, and since onStop saves only buttons,
			  // they drop out of the file.
			  if(tz > 0)
			  {
		        BTakt = new Button(this) ;
		        BTakt.setOnClickListener(this);
		        BTakt.setTextSize(22);
		        // The content description carries the date in millis; onClick and onStop read it
		        // back.
		        BTakt.setContentDescription(sZahl) ;
		        BTakt.setText( String.valueOf(tz) + " " + sText) ;
		        // Each loaded button starts unselected; the last one added stays in BTakt.
		        setAktVHFarbe(0);
		        LL1.addView(BTakt); 
			  }
		    }	
		  }
		  sLine = bur.readLine() ;
	    }

		bur.close() ;
		
		} // try
		catch (IOException e) {} 
		
		// The start view is set first, then the last loaded entry is selected; with no entries
		// BTakt is null, and onClick(null) matches no branch.
		onClick(BTStartansicht);
		onClick(BTakt);
		
	  }

	  /**
	   * Pressing the menu shows the large view; returning false shows no menu.
	   */
	  public boolean onCreateOptionsMenu(Menu menu) {
		onClick(BTGrossansicht) ;	
		return false;
	  }

	  public void onClick(View v) {
	    if(v == BTGrossansicht && BTakt != null) { // Die Tastenansicht: 
	    	// setTextSize draws the current Tageszahl before setWerteTripple re-reads it from the
	    	// label.
	    	setTextSize();
	      TV1.setVisibility(1);
	      SV1.setVisibility(View.GONE);
	      DP1.setVisibility(View.GONE);
	      ED1.setVisibility(View.GONE);
	      setWerteTripple() ;
	    }
	    else if(v == BTStartansicht){
	    	if(BTakt == null) // Keine Tageshaken Seite 
	    	{
		    	BTGrossansicht.setVisibility(View.GONE);
		        BTStartansicht.setVisibility(View.GONE);
		        SV1.setVisibility(View.GONE);
		        DP1.setVisibility(View.GONE);
		        ED1.setVisibility(View.GONE);
		        TV1.setVisibility(View.GONE);
		        BTplus.setVisibility(1);
		        BTmin.setVisibility(View.GONE);		  
	       }
	    	else // Startansicht mit Hakenliste 
	    	{
			    BTGrossansicht.setVisibility(1);
			    BTStartansicht.setVisibility(View.GONE);
			    SV1.setVisibility(1);
			    DP1.setVisibility(1); 
			    ED1.setVisibility(1);
			    TV1.setVisibility(View.GONE);
			    BTplus.setVisibility(1);
			    BTmin.setVisibility(1);
			    setAktVHFarbe(1);
			    setWerteTripple() ;
		    }
	    }
	    else if(v == BTplus) { // Das  war der Button "Tag haken"
	    	// A new entry gets an empty description and the picker's current date through
	    	// onDateChanged, and is inserted at the top.
	    	Beschreibung = "" ;
	    	setAktVHFarbe(0);
	    	BTakt = new Button(this) ;
	        BTakt.setOnClickListener(this);
	        BTakt.setTextSize(22);
	        onDateChanged(DP1,DP1.getYear(),DP1.getMonth(),DP1.getDayOfMonth()) ;
	    	LL1.addView(BTakt,0);
	        onClick(BTStartansicht) ;
		  }
	    else if(v == BTmin) { // Ein Haken wird gelöscht
	     if(BTakt != null)
	     {   
	    	 LL1.removeView(BTakt) ;
	    	 // After removal, the first remaining button becomes the selection; if none remains,
	    	 // the start view falls back to the empty layout.
	    	 BTakt = (Button) LL1.getChildAt(0)
	    			 ; // Setzt BTAKT auf den ersten View oder null
	         onClick(BTStartansicht) ;
	         onClick(BTakt) ; // Simuliert ein Drücken auf den Hakenbutton.	    	 
	     }
	    }
	    else if (BTakt != null) { // War ein 'Haken' Button
	    	// The old selection is drawn unselected before BTakt moves to the clicked button.
	    	setAktVHFarbe(0);
	    	BTakt = (Button) v ;
	    	setAktVHFarbe(1);
	    	ED1.setVisibility(1);
			setWerteTripple() ;
			// Setting the text fires the watcher, which rebuilds the label from the Tageszahl just
			// parsed.
			ED1.setText(Beschreibung);
			// Der DatePicker wird auf das hier entsprechende Datum gesetzt.
			try { 
		        Datum.setTimeInMillis(Long.parseLong(String.valueOf(BTakt.getContentDescription()))) ; 
				// updateDate calls onDateChanged when the date differs, relabelling the button for
				// the stored date.
				DP1.updateDate(Datum.get(Calendar.YEAR),Datum.get(Calendar.MONTH),Datum.get(Calendar.DAY_OF_MONTH)) ;
		      } // try 
		    catch (NumberFormatException e) {}
	    }	  
	  }
	
	  public void onDateChanged (DatePicker v, int y, int m, int d) {
		// Only the date fields change; the time of day stays in Datum.
		Datum.set(y, m, d );
		long dTime = Datum.getTimeInMillis() - Heute.getTimeInMillis() ;
		int tz = (int)Math.round(dTime / (1000.0 * 60 * 60 * 24) ) ;
		// A date before Heute sets the picker back to Heute and shows 0 days.
		if( tz < 0 ){
			DP1.updateDate(Heute.get(Calendar.YEAR),Heute.get(Calendar.MONTH),Heute.get(Calendar.DAY_OF_MONTH)) ;
			BTakt.setText("0" + " " + Beschreibung);
			BTakt.setContentDescription(String.valueOf(Datum.getTimeInMillis()));
		}
		else{
 		  Tageszahl = String.valueOf(tz) ;
		  BTakt.setText(Tageszahl + " " + Beschreibung);
		  BTakt.setContentDescription(String.valueOf(Datum.getTimeInMillis()));
		}
	  }
	
	  public void onStop(){
		  try {
			    FileOutputStream fos = openFileOutput( "HMD3.txt",Context.MODE_PRIVATE);
				

				Button b  ;
		        String s ;
				// Every child of LL1 is cast to Button; the day count before the first space is
				// dropped and recomputed at the next load.
				for (int i = 0; i < LL1.getChildCount(); i++) {
					b = (Button) LL1.getChildAt(i) ;
					s = (String) b.getText();
					int p = s.indexOf(" ") ;
					s = s.substring(p + 1, s.length()) ;
					// MODE_PRIVATE overwrites the file, so it holds exactly the buttons present at
					// stop.
					fos.write((b.getContentDescription() + " " + s + "\n").getBytes());
				}

				fos.close();
		  } catch (FileNotFoundException e) {
				e.printStackTrace();
		  } catch (IOException e) {
					e.printStackTrace();
		  }
		super.onStop();
	  }
	  
	 
	  
	  public void onBackPressed() {
		  // Back from the large view returns to the list instead of leaving the activity.
		  if(TV1.isShown())
			onClick(BTStartansicht) ;
		  else
			  super.onBackPressed();
	  }

	  public void onConfigurationChanged(Configuration newConfig){
			super.onConfigurationChanged(newConfig);
			// Stores the new orientation and redraws the large count to fit the new width.
			if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
			    DebuggString = DebuggString + "L";
				Ori = "L" ;
				setTextSize();
			}
			else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
				DebuggString = DebuggString + "P";
				Ori = "P" ;
				setTextSize();
			}
		}
	
	  public boolean onOptionsItemSelected(MenuItem item) {
        return false;
	  }

	  
	/** Passt die Darstellung der Schriftgröße an. */
    public void setTextSize(){
		  Display display = getWindowManager().getDefaultDisplay();
		  double width = display.getWidth();
		  double l  = Tageszahl.length() ;
		  
		  if(Ori == "L" ){
			if(l == 4)
				l = 5 ;
			if(l == 3)
				l = 4 ;
			if(l == 2)
				l = 3.6 ;
			if(l == 1)
				l = 3.6 ;
		  }
		  if(Ori == "P" ){
			  if(l == 4)
					l = 5 ;
				if(l == 3)
					l = 4 ;
				if(l == 2)
					l = 3 ;
				if(l == 1)
					l = 2 ;			  
		  }
		  
		  TV1.setTextSize((float) (width / l));
		  TV1.setPadding(0, 0, 0, 0);
		  TV1.setText(Tageszahl);
	}

	/**
	 * An argument of 0 draws the selected button as unselected (black background, white text); any
	 * other value draws it as selected.
	 */
	public void setAktVHFarbe(int i) {
		if(BTakt != null)
		{
			if(i == 0)
			{
			 BTakt.setBackgroundColor(Color.BLACK);
			 BTakt.setTextColor(Color.WHITE);
			}
			else
			{
			 BTakt.setBackgroundColor(Color.WHITE);
			 BTakt.setTextColor(Color.BLACK);
			}
		}
  }

	  /**
	   * Splits the selected label at its first space into Tageszahl and Beschreibung; a label with
	   * no space or a leading space leaves both unchanged.
	   */
	  public void setWerteTripple() {
		if(BTakt != null)	{
	      int p ;
		  String s = (String) BTakt.getText() ;
		  p = s.indexOf(" ") ;
		  if (p > 0){
		    Tageszahl = s.substring(0,p);
		    Beschreibung = s.substring(p+1,s.length()) ;
		   }
		  }		  
	  }

}
