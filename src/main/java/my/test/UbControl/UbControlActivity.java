/*
 * Runs a touch panel for home devices and sensors on a serial link. The main screen's three mode
 * buttons open three control screens, and each control button flips a device through
 * SerialDev.operate and adds a log line. Every setContentView throws the old views away, so device
 * state lives in bControl and bSensor, and the Resource methods rebind the buttons and redraw them
 * from that state. onCreate works out the layout geometry once from the display size. onReceive
 * turns incoming sensor frames into handler messages, which appear as toasts and log lines unless
 * that sensor is switched off on the setting screen. The back key returns to the main screen, or
 * closes the activity after repeated presses there.
 */
package my.test.UbControl;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.evtarel.uartjni.UartJNIListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class UbControlActivity extends Activity implements UartJNIListener
{
	/**
	 * Gives the size of btnControl and bControl. Slots 0 to 2 hold the main screen's mode buttons,
	 * 3 to 7 the first control screen, 8 and 9 the second and 10 to 16 the third; the click
	 * listeners toggle only slots 3 to 16.
	 */
	public int iNum = 17;
	public Button btnControl[] = new Button[iNum];
    /**
     * Holds the navigation bar buttons. AddOtherButton creates them again each time a screen is
     * built, so the entries always point at the bar of the latest layout.
     */
    public Button btnOther[] = new Button[4];
    public Button btnSetting[] = new Button[3];
    public TextView txtLogView;
    /**
     * Per-sensor flags toggled on the setting screen. While bSensor[i] is true, SensorMsgBox
     * ignores sensor i: it shows nothing, logs nothing and leaves the counter alone.
     */
    public boolean bSensor[] = new boolean[3];
    /**
     * On/off state of each device, kept in the activity because setContentView discards the
     * buttons; ControlImageView reads it to draw the right picture when a screen is rebuilt.
     */
    public boolean bControl[] = new boolean[iNum];
    
    
    /**
     * True while a screen other than main is shown; dispatchKeyEvent then sends back to main
     * instead of counting toward exit.
     */
    boolean m_bBackKey = false;
    /**
     * Counts back-key events on the main screen; 2 shows the toast and 4 finishes the activity.
     */
    int m_iBackkey = 0;
    /**
     * Indexed by sensor number; SensorMsgBox advances only slots 1 and 2, each cycling 0, 1, 2.
     */
    int m_iSensorCount[] = new int[3];
    
    int m_iWidth;
    int m_iHeight;
    
    /**
     * The whole log text, newest entry first; LogView and SensorMsgBox prepend lines and
     * ResourceLog shows it.
     */
    String m_strTextLog;
    
    
    // Main Layout
    int m_iMainX, m_iMainY;
    /**
     * Main-screen geometry from Maindpi: button size, left edge, top of the first button and the
     * vertical step between buttons. ResourceSetting reuses it.
     */
    int m_iMainW, m_iMainH;
    int m_iMainMargin;
    
    
    // Control Layout
    int m_iControlX, m_iControlY;
    /**
     * Control-grid values from Controldpi: X and Y are the cell pitch, W and H the button size
     * left after a margin on each side.
     */
    int m_iControlW, m_iControlH;
    int m_iControlMarginX, m_iControlMarginY;
    
    // Other Layout
    int m_iOtherX, m_iOtherY;
    /**
     * Navigation-bar values from Otherdpi, following the same pitch, size and margin scheme as the
     * control grid.
     */
    int m_iOtherW, m_iOtherH;
    int m_iOtherMarginX, m_iOtherMarginY;
    
    // Serial device
    SerialDev myhouse;
    
    
	/**
	 * Opens one of the three control screens. The case values are the ids 0 to 2 that Resource
	 * assigns to the mode buttons, not layout resource ids. The matching Resource method must run
	 * right after setContentView, because every earlier button reference belongs to the discarded
	 * layout.
	 */
	private OnClickListener mModeClickListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case 0:
				setContentView(R.layout.control1);
				ResourceControl1();
				m_bBackKey = true;
				break;
			case 1:
				setContentView(R.layout.control2);
				ResourceControl2();
				m_bBackKey = true;
				break;
			case 2:
				setContentView(R.layout.control3);
				ResourceControl3();
				m_bBackKey = true;
				break;
			}
		}
	};
	
	/**
	 * Toggle handler for the first control screen. ResourceControl1 gives its buttons ids 0 to 4,
	 * so case n drives slot n+3 of btnControl and bControl. Each case flips the state, sends the
	 * command, swaps the picture (a for on, b for off, matching ControlImageView) and logs with
	 * LogView(slot, 1 or 0).
	 */
	private OnClickListener mControl1ClickListener = new OnClickListener(){
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case 0:
				if(bControl[3])
				{
					btnControl[3].setBackgroundResource(R.drawable.b4);
					myhouse.operate("LIVING_ROOM_FIRST_LIGHT", "OFF");
					bControl[3] = false;
					LogView(3, 0);
				}
				else if(!bControl[3])
				{
					btnControl[3].setBackgroundResource(R.drawable.a4);
					myhouse.operate("LIVING_ROOM_FIRST_LIGHT", "ON"); 
					bControl[3] = true;
					LogView(3, 1);
				}
				break;
				
			case 1:
				if(bControl[4])
				{
					btnControl[4].setBackgroundResource(R.drawable.b5);
					myhouse.operate("TOILET_LIGHT", "OFF");
					bControl[4] = false;
					LogView(4, 0);
				}
				else if(!bControl[4])
				{
					btnControl[4].setBackgroundResource(R.drawable.a5);
					myhouse.operate("TOILET_LIGHT", "ON"); 
					bControl[4] = true;
					LogView(4, 1);
				}
				break;
				
			case 2:
				if(bControl[5])
				{
					btnControl[5].setBackgroundResource(R.drawable.b6);
					myhouse.operate("ROOM_FIRST_LIGHT", "OFF");
					bControl[5] = false;
					LogView(5, 0);
				}
				else if(!bControl[5])
				{
					btnControl[5].setBackgroundResource(R.drawable.a6);
					myhouse.operate("ROOM_FIRST_LIGHT", "ON"); 
					bControl[5] = true;
					LogView(5, 1);
				}
				break;
				
			case 3:
				if(bControl[6])
				{
					btnControl[6].setBackgroundResource(R.drawable.b7);
					myhouse.operate("LIVING_ROOM_SECOND_LIGHT", "OFF");
					bControl[6] = false;
					LogView(6, 0);
				}
				else if(!bControl[6])
				{
					btnControl[6].setBackgroundResource(R.drawable.a7);
					myhouse.operate("LIVING_ROOM_SECOND_LIGHT", "ON"); 
					bControl[6] = true;
					LogView(6, 1);
				}
				break;
				
			case 4:
				if(bControl[7])
				{
					btnControl[7].setBackgroundResource(R.drawable.b8);
					myhouse.operate("ROOM_SECOND_LIGHT", "OFF");
					bControl[7] = false;
					LogView(7, 0);
				}
				else if(!bControl[7])
				{
					btnControl[7].setBackgroundResource(R.drawable.a8);
					myhouse.operate("ROOM_SECOND_LIGHT", "ON"); 
					bControl[7] = true;
					LogView(7, 1);
				}
				break;
				
			}
			
		}
		
	};
	
/**
 * Same toggle scheme for the second screen: ids 0 and 1 map to slots 8 and 9.
 */
private OnClickListener mControl2ClickListener = new OnClickListener(){
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case 0:
				if(bControl[8])
				{
					btnControl[8].setBackgroundResource(R.drawable.b9);
					myhouse.operate("ROOM_FIRST_POWER", "OFF");
					bControl[8] = false;
					LogView(8, 0);
				}
				else if(!bControl[8])
				{
					btnControl[8].setBackgroundResource(R.drawable.a9);
					myhouse.operate("ROOM_FIRST_POWER", "ON"); 
					bControl[8] = true;
					LogView(8, 1);
				}
				break;
				
			case 1:
				if(bControl[9])
				{
					btnControl[9].setBackgroundResource(R.drawable.b10);
					myhouse.operate("ROOM_SECOND_POWER", "OFF");
					bControl[9] = false;
					LogView(9, 0);
				}
				else if(!bControl[9])
				{
					btnControl[9].setBackgroundResource(R.drawable.a10);
					myhouse.operate("ROOM_SECOND_POWER", "ON");
					bControl[9] = true;
					LogView(9, 1);
				}
				break;
			}
		}
	};
	
/**
 * Same toggle scheme for the third screen: ids 0 to 6 map to slots 10 to 16. Not every case sends
 * ON and OFF; the gas breaker sends OPEN and CLOSE, and the door lock works as a timed pulse
 * through handlerD.
 */
private OnClickListener mControl3ClickListener = new OnClickListener(){
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case 0:
				if(bControl[10])
				{
					btnControl[10].setBackgroundResource(R.drawable.b11);
					// For this device the true state pairs with OPEN, so clearing bControl[10]
					// sends CLOSE.
					myhouse.operate("GASS_BREAKER", "CLOSE");
					bControl[10] = false;
					LogView(10, 0);
				}
				else if(!bControl[10])
				{
					btnControl[10].setBackgroundResource(R.drawable.a11);
					myhouse.operate("GASS_BREAKER", "OPEN");
					bControl[10] = true;
					LogView(10, 1);
				}
				break;
				
			case 1:
				if(bControl[11])
				{
					btnControl[11].setBackgroundResource(R.drawable.b12);
					myhouse.operate("REFRIGERATOR_POWER", "OFF");
					bControl[11] = false;
					LogView(11, 0);
				}
				else if(!bControl[11])
				{
					btnControl[11].setBackgroundResource(R.drawable.a12);
					myhouse.operate("REFRIGERATOR_POWER", "ON");
					bControl[11] = true;
					LogView(11, 1);
				}
				break;
				
			case 2:
				if(bControl[12])
				{
					btnControl[12].setBackgroundResource(R.drawable.b13);
					myhouse.operate("TV_POWER", "OFF");
					bControl[12] = false;
					LogView(12, 0);
				}
				else if(!bControl[12])
				{
					btnControl[12].setBackgroundResource(R.drawable.a13);
					myhouse.operate("TV_POWER", "ON");
					bControl[12] = true;
					LogView(12, 1);
				}
				break;
				
			case 3:
				if(bControl[13])
				{
					btnControl[13].setBackgroundResource(R.drawable.b14);
					myhouse.operate("DOORLOCK", "OPEN");
					bControl[13] = false;
					handlerD.removeMessages(1);
					LogView(13, 0);
				}
				else if(!bControl[13])
				{
					btnControl[13].setBackgroundResource(R.drawable.a14);
					// Both branches send OPEN; only the branch that sets bControl[13] starts the
					// reset timer. Pressing again before the timer fires clears the state at once
					// and cancels the timer.
					myhouse.operate("DOORLOCK", "OPEN");
					bControl[13] = true;
					// Message 0 does not reset anything itself; handlerD answers it by queuing
					// message 1 five seconds later.
					handlerD.sendEmptyMessage(0);
					LogView(13, 1);
				}
				break;
				
			case 4:
				if(bControl[14])
				{
					btnControl[14].setBackgroundResource(R.drawable.b15);
					myhouse.operate("CURTAIN", "OFF");
					bControl[14] = false;
					LogView(14, 0);
				}
				else if(!bControl[14])
				{
					btnControl[14].setBackgroundResource(R.drawable.a15);
					myhouse.operate("CURTAIN", "ON");
					bControl[14] = true;
					LogView(14, 1);
				}
				break;
				
			case 5:
				if(bControl[15])
				{
					btnControl[15].setBackgroundResource(R.drawable.b16);
					myhouse.operate("AIR_CONDITIONER_POWER", "OFF");
					bControl[15] = false;
					LogView(15, 0);
				}
				else if(!bControl[15])
				{
					btnControl[15].setBackgroundResource(R.drawable.a16);
					myhouse.operate("AIR_CONDITIONER_POWER", "ON");
					bControl[15] = true;
					LogView(15, 1);
				}
				break;
				
			case 6:
				if(bControl[16])
				{
					btnControl[16].setBackgroundResource(R.drawable.b17);
					myhouse.operate("VENTILATION_FAN_POWER", "OFF");
					bControl[16] = false;
					LogView(16, 0);
				}
				else if(!bControl[16])
				{
					btnControl[16].setBackgroundResource(R.drawable.a17);
					myhouse.operate("VENTILATION_FAN_POWER", "ON");
					bControl[16] = true;
					LogView(16, 1);
				}
				break;
				
			}
			
		}
		
	};
	
	/**
	 * Navigation bar handler; ids 0 to 3 come from AddOtherButton. Home rebuilds main and clears
	 * the back-key state. The other three set m_bBackKey so that back returns to main.
	 */
	private OnClickListener mOtherClickListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case 0:
				btnOther[0].setBackgroundResource(R.drawable.home);
				setContentView(R.layout.main);
				Resource();
				m_bBackKey = false;
				// Restarting the exit count on main means a full four back-key events are needed
				// again before finish.
				m_iBackkey = 0;
				break;
			case 1:
				btnOther[1].setBackgroundResource(R.drawable.log);
				setContentView(R.layout.log);
				ResourceLog();
				m_bBackKey = true;
				break;
			case 2:
				btnOther[2].setBackgroundResource(R.drawable.setting);
				setContentView(R.layout.setting);
				ResourceSetting();
				m_bBackKey = true;
				break;
			case 3:
				btnOther[3].setBackgroundResource(R.drawable.sensor);
				setContentView(R.layout.sensors);
				m_bBackKey = true;
				break;
			}
		}
	};
	
	/**
	 * Flips one of the three sensor flags; ids 0 to 2 come from ResourceSetting. The picture
	 * chosen for each state matches SettingImageView, so a rebuilt setting screen looks the same.
	 * Staying on this screen keeps m_bBackKey true.
	 */
	private OnClickListener mSettingClickListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case 0:
				if(bSensor[0])
				{
					bSensor[0] = false;
					btnSetting[0].setBackgroundResource(R.drawable.ss11);
				}
				else if(!bSensor[0])
				{
					bSensor[0] = true;
					btnSetting[0].setBackgroundResource(R.drawable.ss1);
				}
				m_bBackKey = true;
				m_iBackkey = 0;
				break;
			case 1:
				if(bSensor[1])
				{
					bSensor[1] = false;
					btnSetting[1].setBackgroundResource(R.drawable.ss21);
				}
				else if(!bSensor[1])
				{
					bSensor[1] = true;
					btnSetting[1].setBackgroundResource(R.drawable.ss2);
				}
				m_bBackKey = true;
				break;
			case 2:
				if(bSensor[2])
				{
					bSensor[2] = false;
					btnSetting[2].setBackgroundResource(R.drawable.ss31);
				}
				else if(!bSensor[2])
				{
					bSensor[2] = true;
					btnSetting[2].setBackgroundResource(R.drawable.ss3);
				}
				m_bBackKey = true;
				break;
			}
		}
	};
	
    /**
     * SerialDev is created and given this listener first, so onResume, which runs after onCreate,
     * finds it ready. requestWindowFeature has to come before setContentView, as Android requires.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {  
        super.onCreate(savedInstanceState);
        
        myhouse = new SerialDev();
        myhouse.setListener(this);
        
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        
        // Geometry must be filled before Resource, which places buttons with these fields and
        // would get zeros otherwise. Otherdpi takes m_iHeight and m_iWidth, which the two calls
        // before it set.
        Maindpi();
        Controldpi();
        Otherdpi(m_iHeight, m_iWidth);
        
        Resource();
        
        // All devices start as off, so each control screen first shows its b pictures.
        for(int i=0; i<iNum; i++)
        {
        	bControl[i] = false;
        }
        
        // Seeds the log with a header line. Later lines are prepended, so this header stays at the
        // bottom.
        SimpleDateFormat formatter = new SimpleDateFormat ( "yyyy.MM.dd HH:mm:ss", Locale.KOREA );
		m_strTextLog = formatter.format ( new Date () );
		m_strTextLog = m_strTextLog + "\t " + "Log Massage" + "\n";
    }
    
    /**
     * operate is called with OPEN each time the activity comes to the foreground and with CLOSE in
     * onPause, so the pair brackets the visible period.
     */
    @Override
    protected void onResume() { 
    	myhouse.operate("OPEN", "");
        
    	super.onResume(); 
    } 
 
	@Override 
	protected void onPause() { 
		myhouse.operate("CLOSE", "");
		super.onPause(); 
	} 
	
    /**
     * Reads the display size into m_iWidth and m_iHeight and uses integer division throughout.
     * Button height is the step minus a fifth of it, so the gap between stacked buttons equals
     * iMargin: 106 - 85 = 21 in the 480x800 case.
     */
    public void Maindpi()
    {
    	int ix, iy;
    	
    	DisplayMetrics metrics = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(metrics);
    	m_iWidth = metrics.widthPixels;
    	m_iHeight = metrics.heightPixels;
    	
    	
    	// For example, on 480x800: iy=160, ix=96, MainX=96, MainY=320, margin=106, iMargin=21,
    	// MainW=288, MainH=85.
    	iy = m_iHeight/5;
    	ix = m_iWidth/5;
    	
    	m_iMainY = iy*2;
    	m_iMainX = ix;
    	
    	m_iMainMargin = (iy*2)/3;
    	int iMargin = m_iMainMargin/5;
        
    	m_iMainW = ix * 3;
    	m_iMainH = m_iMainMargin - iMargin;
    }
    
    /**
     * Three rows of pitch (4/5 height)/3 fill the top four fifths: 3 * 213 = 639 of 640 on
     * 480x800. That leaves the bottom fifth for the navigation bar, which starts at 4 * OtherY =
     * 640.
     */
    public void Controldpi()
    {
    	int ix, iy;
    	
    	DisplayMetrics metrics = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(metrics);
    	m_iWidth = metrics.widthPixels;
    	m_iHeight = metrics.heightPixels;
    	
    	// For example, on 480x800: iy=160, ix=160, ControlX=160, ControlY=213, margins 8 and 26,
    	// ControlH=161 and ControlW=144. That gives a grid with columns at x=8, 168, 328 and rows
    	// at y=26, 239, 452.
    	iy = m_iHeight/5;
    	ix = m_iWidth/3;
    	
    	m_iControlY = (iy*4)/3;
    	m_iControlX = ix;
    	
    	m_iControlMarginY = m_iControlY/8;
    	m_iControlMarginX = m_iControlX/20;
    	
    	m_iControlH = m_iControlY - (m_iControlMarginY*2);
    	m_iControlW = m_iControlX - (m_iControlMarginX*2);
    }
    
    public void Otherdpi(int Height, int Width)
    {
    	int ix, iy;
    	
    	// This reads the size passed in rather than the display, so it must run after Maindpi or
    	// Controldpi has filled m_iWidth and m_iHeight. For example, 800 and 480 give OtherX=120,
    	// OtherY=160, OtherH=96 and OtherW=108.
    	iy = Height/5;
    	ix = Width/4;
    	
    	m_iOtherY = iy;
    	m_iOtherX = ix;
    	
    	m_iOtherMarginY = m_iOtherY/5;
    	m_iOtherMarginX = m_iOtherX/20;
    	
    	m_iOtherH = m_iOtherY - (m_iOtherMarginY*2);
    	m_iOtherW = m_iOtherX - (m_iOtherMarginX*2);
    }

    /**
     * Creates four new Buttons on each call and adds them to the given layout, replacing the
     * btnOther entries. It must get the AbsoluteLayout of the content just set. setId gives them
     * ids 0 to 3 for mOtherClickListener's switch.
     */
    public void AddOtherButton(android.widget.AbsoluteLayout m_ALayout)
    {
    	int iX[] = {m_iOtherMarginX, m_iOtherMarginX +  m_iOtherX, m_iOtherMarginX +  m_iOtherX*2, m_iOtherMarginX +  m_iOtherX*3};
    	int iDrawable[] = {R.drawable.home, R.drawable.log, R.drawable.setting, R.drawable.sensor};
    	String strText[] = {"Home", "Log", "Setting", "Sensor"};
    	
    	for(int i=0; i<4; i++)
    	{
    		btnOther[i] = new Button(this);
    		// The four buttons form a bar across the width at y = 4*OtherY + OtherMarginY/2. On
    		// 480x800 that is y=656, with x at 6, 126, 246 and 366.
    		btnOther[i].setLayoutParams(new AbsoluteLayout.LayoutParams(m_iOtherW, m_iOtherH, iX[i], m_iOtherY*4 + m_iOtherMarginY/2));
            btnOther[i].setOnClickListener(mOtherClickListener);
            btnOther[i].setId(i);
            btnOther[i].setBackgroundResource(iDrawable[i]);
            btnOther[i].setText(strText[i]);
            m_ALayout.addView(btnOther[i]);
    	}
    	
    }
    
    /**
     * Binds the main screen and must follow setContentView(R.layout.main); it is called from
     * onCreate, the Home button and the back key. setId replaces each button's resource id with 0,
     * 1 or 2, which mModeClickListener switches on.
     */
    public void Resource()
    {   
        btnControl[0] = (Button)findViewById(R.id.btnControl1);
        btnControl[1] = (Button)findViewById(R.id.btnControl2);
        btnControl[2] = (Button)findViewById(R.id.btnControl3);
        
        // AbsoluteLayout.LayoutParams takes (width, height, x, y). On 480x800 the three buttons
        // are 288x85 at x=96, stacked at y=320, 426 and 532.
        btnControl[0].setLayoutParams(new AbsoluteLayout.LayoutParams(m_iMainW, m_iMainH, m_iMainX, m_iMainY));
        btnControl[1].setLayoutParams(new AbsoluteLayout.LayoutParams(m_iMainW, m_iMainH, m_iMainX, m_iMainY+m_iMainMargin));
        btnControl[2].setLayoutParams(new AbsoluteLayout.LayoutParams(m_iMainW, m_iMainH, m_iMainX, m_iMainY+(m_iMainMargin*2)));
        btnControl[0].setOnClickListener(mModeClickListener);
        btnControl[0].setId(0);
        btnControl[1].setOnClickListener(mModeClickListener);
        btnControl[1].setId(1);
        btnControl[2].setOnClickListener(mModeClickListener);
        btnControl[2].setId(2);
        
        AbsoluteLayout m_ALayout1 = (AbsoluteLayout)findViewById(R.id.ALayout1);
        AddOtherButton(m_ALayout1);
        
    	Log.d("main", "X: " + m_iMainW + ", Y: " + m_iMainH);
    	Log.d("control", "X: " + m_iControlH + ", Y: " + m_iControlW);
    	Log.d("other", "X: " + m_iOtherH + ", Y: " + m_iOtherW);
    }
    
    /**
     * Places five buttons: the whole first row of the grid and the first two cells of the second.
     * They get ids 0 to 4 for mControl1ClickListener, and ControlImageView(3, 7) redraws them from
     * bControl.
     */
    public void ResourceControl1()
    {
    	int iX1, iX2, iX3, iY1, iY2;
    	
    	iY1 = m_iControlMarginY;
    	iY2 = m_iControlMarginY + m_iControlY;
    	
    	iX1 = m_iControlMarginX;
    	iX2 = m_iControlMarginX + m_iControlX;
    	iX3 = m_iControlMarginX + (m_iControlX*2);
    	
        btnControl[3] = (Button)findViewById(R.id.btnControl4);
        btnControl[4] = (Button)findViewById(R.id.btnControl5);
        btnControl[5] = (Button)findViewById(R.id.btnControl6);
        btnControl[6] = (Button)findViewById(R.id.btnControl7);
        btnControl[7] = (Button)findViewById(R.id.btnControl8);
        
        btnControl[3].setLayoutParams(new AbsoluteLayout.LayoutParams(m_iControlW, m_iControlH, iX1, iY1));
        btnControl[4].setLayoutParams(new AbsoluteLayout.LayoutParams(m_iControlW, m_iControlH, iX2, iY1));
        btnControl[5].setLayoutParams(new AbsoluteLayout.LayoutParams(m_iControlW, m_iControlH, iX3, iY1));
        btnControl[6].setLayoutParams(new AbsoluteLayout.LayoutParams(m_iControlW, m_iControlH, iX1, iY2));
        btnControl[7].setLayoutParams(new AbsoluteLayout.LayoutParams(m_iControlW, m_iControlH, iX2, iY2));
        
        btnControl[3].setOnClickListener(mControl1ClickListener);
        btnControl[3].setId(0);
        btnControl[4].setOnClickListener(mControl1ClickListener);
        btnControl[4].setId(1);
        btnControl[5].setOnClickListener(mControl1ClickListener);
        btnControl[5].setId(2);
        btnControl[6].setOnClickListener(mControl1ClickListener);
        btnControl[6].setId(3);
        btnControl[7].setOnClickListener(mControl1ClickListener);
        btnControl[7].setId(4);
        
        ControlImageView(3, 7);
        
        AbsoluteLayout m_ALayout1 = (AbsoluteLayout)findViewById(R.id.ALayout2);
        AddOtherButton(m_ALayout1);
    }
    
    /**
     * Places two buttons in the first two cells of the top row, with ids 0 and 1 for
     * mControl2ClickListener, then redraws slots 8 and 9 from bControl.
     */
    public void ResourceControl2()
    {
    	int iX1, iX2, iY1;
    	
    	iY1 = m_iControlMarginY;
    	
    	iX1 = m_iControlMarginX;
    	iX2 = m_iControlMarginX + m_iControlX;
    	
        btnControl[8] = (Button)findViewById(R.id.btnControl9);
        btnControl[9] = (Button)findViewById(R.id.btnControl10);
        
        btnControl[8].setLayoutParams(new AbsoluteLayout.LayoutParams(m_iControlW, m_iControlH, iX1, iY1));
        btnControl[9].setLayoutParams(new AbsoluteLayout.LayoutParams(m_iControlW, m_iControlH, iX2, iY1));
        
        
        btnControl[8].setOnClickListener(mControl2ClickListener);
        btnControl[8].setId(0);
        btnControl[9].setOnClickListener(mControl2ClickListener);
        btnControl[9].setId(1);
        
        ControlImageView(8, 9);
        
        AbsoluteLayout m_ALayout1 = (AbsoluteLayout)findViewById(R.id.ALayout3);
        AddOtherButton(m_ALayout1);
    }
    
    /**
     * Places seven buttons: two full rows plus the first cell of the third. They get ids 0 to 6
     * for mControl3ClickListener, and slots 10 to 16 are redrawn from bControl.
     */
    public void ResourceControl3()
    {
    	int iX1, iX2, iX3, iY1, iY2, iY3;
    	
    	iY1 = m_iControlMarginY;
    	iY2 = m_iControlMarginY + m_iControlY;
    	iY3 = m_iControlMarginY + (m_iControlY*2);
    	
    	iX1 = m_iControlMarginX;
    	iX2 = m_iControlMarginX + m_iControlX;
    	iX3 = m_iControlMarginX + (m_iControlX*2);
    	
        btnControl[10] = (Button)findViewById(R.id.btnControl11);
        btnControl[11] = (Button)findViewById(R.id.btnControl12);
        btnControl[12] = (Button)findViewById(R.id.btnControl13);
        btnControl[13] = (Button)findViewById(R.id.btnControl14);
        btnControl[14] = (Button)findViewById(R.id.btnControl15);
        btnControl[15] = (Button)findViewById(R.id.btnControl16);
        btnControl[16] = (Button)findViewById(R.id.btnControl17);
        
        btnControl[10].setLayoutParams(new AbsoluteLayout.LayoutParams(m_iControlW, m_iControlH, iX1, iY1));
        btnControl[11].setLayoutParams(new AbsoluteLayout.LayoutParams(m_iControlW, m_iControlH, iX2, iY1));
        btnControl[12].setLayoutParams(new AbsoluteLayout.LayoutParams(m_iControlW, m_iControlH, iX3, iY1));
        btnControl[13].setLayoutParams(new AbsoluteLayout.LayoutParams(m_iControlW, m_iControlH, iX1, iY2));
        btnControl[14].setLayoutParams(new AbsoluteLayout.LayoutParams(m_iControlW, m_iControlH, iX2, iY2));
        btnControl[15].setLayoutParams(new AbsoluteLayout.LayoutParams(m_iControlW, m_iControlH, iX3, iY2));
        btnControl[16].setLayoutParams(new AbsoluteLayout.LayoutParams(m_iControlW, m_iControlH, iX1, iY3));
        
        btnControl[10].setOnClickListener(mControl3ClickListener);
        btnControl[10].setId(0);
        btnControl[11].setOnClickListener(mControl3ClickListener);
        btnControl[11].setId(1);
        btnControl[12].setOnClickListener(mControl3ClickListener);
        btnControl[12].setId(2);
        btnControl[13].setOnClickListener(mControl3ClickListener);
        btnControl[13].setId(3);
        btnControl[14].setOnClickListener(mControl3ClickListener);
        btnControl[14].setId(4);
        btnControl[15].setOnClickListener(mControl3ClickListener);
        btnControl[15].setId(5);
        btnControl[16].setOnClickListener(mControl3ClickListener);
        btnControl[16].setId(6);
        
        ControlImageView(10, 16);
        
        AbsoluteLayout m_ALayout1 = (AbsoluteLayout)findViewById(R.id.ALayout4);
        AddOtherButton(m_ALayout1);
    }
    
    /**
     * setText copies the log text once, so lines added while this screen is open appear only after
     * it is opened again.
     */
    public void ResourceLog()
    {
    	txtLogView = (TextView)findViewById(R.id.txtLog);
        txtLogView.setText(m_strTextLog);
    }
    
    /**
     * Puts the three sensor toggles at the main screen's button positions, using the Maindpi
     * geometry, and gives them ids 0 to 2. SettingImageView then restores their pictures from
     * bSensor.
     */
    public void ResourceSetting()
    {
    	btnSetting[0] = (Button)findViewById(R.id.btnSensor1);
    	btnSetting[1] = (Button)findViewById(R.id.btnSensor2);
    	btnSetting[2] = (Button)findViewById(R.id.btnSensor3);
    	
    	btnSetting[0].setLayoutParams(new AbsoluteLayout.LayoutParams(m_iMainW, m_iMainH, m_iMainX, m_iMainY));
    	btnSetting[1].setLayoutParams(new AbsoluteLayout.LayoutParams(m_iMainW, m_iMainH, m_iMainX, m_iMainY+m_iMainMargin));
    	btnSetting[2].setLayoutParams(new AbsoluteLayout.LayoutParams(m_iMainW, m_iMainH, m_iMainX, m_iMainY+m_iMainMargin*2));
        
        btnSetting[0].setOnClickListener(mSettingClickListener);
        btnSetting[0].setId(0);
        btnSetting[1].setOnClickListener(mSettingClickListener);
        btnSetting[1].setId(1);
        btnSetting[2].setOnClickListener(mSettingClickListener);
        btnSetting[2].setId(2);
        
        SettingImageView();
        
        AbsoluteLayout m_ALayout1 = (AbsoluteLayout)findViewById(R.id.ALayout6);
        AddOtherButton(m_ALayout1);
    }

    /**
     * Builds one line as timestamp, tab, message and CRLF. The parameter iNum hides the field of
     * the same name and is a btnControl slot from 3 to 16, with iONOFF 1 meaning on and anything
     * else off. Slot 13 always writes Door Open, so both the press and the timed reset log that
     * text. A slot outside the switch leaves just the timestamp and tab.
     */
    public void LogView(int iNum, int iONOFF)
    {
    	String strTextLog;
    	
    	SimpleDateFormat formatter = new SimpleDateFormat ( "yyyy.MM.dd HH:mm:ss", Locale.KOREA );
		strTextLog = formatter.format ( new Date () );
		strTextLog = strTextLog + "\t";
		
		switch(iNum)
    	{	
    	case 3:
    		if(iONOFF == 1) strTextLog = strTextLog + "Living Room 1 Lamp On";
    		else strTextLog = strTextLog + "Living Room 1 Lamp Off";
    		break;
    	case 4:
    		if(iONOFF == 1) strTextLog = strTextLog + "Bath Room Lamp On";
    		else strTextLog = strTextLog + "Bath Room Lamp Off";
    		break;
    	case 5:
    		if(iONOFF == 1) strTextLog = strTextLog + "Room 1 Lamp On";
    		else strTextLog = strTextLog + "Room 1 Lamp Off";
    		break;
    	case 6:
    		if(iONOFF == 1) strTextLog = strTextLog + "Living Room 2 Lamp On";
    		else strTextLog = strTextLog + "Living Room 2 Lamp Off";
    		break;
    	case 7:
    		if(iONOFF == 1) strTextLog = strTextLog + "Room 2 Lamp On";
    		else strTextLog = strTextLog + "Room 2 Lamp Off";
    		break;
    	case 8:
    		if(iONOFF == 1) strTextLog = strTextLog + "Room 1 Power On";
    		else strTextLog = strTextLog + "Room 1 Power Off";
    		break;
    	case 9:
    		if(iONOFF == 1) strTextLog = strTextLog + "Room 2 Power On";
    		else strTextLog = strTextLog + "Room 2 Power Off";
    		break;
    	case 10:
    		if(iONOFF == 1) strTextLog = strTextLog + "Gas Circuit Break On";
    		else strTextLog = strTextLog + "Gas Circuit Break Off.";
    		break;
    	case 11:
    		if(iONOFF == 1) strTextLog = strTextLog + "Refrigerator On";
    		else strTextLog = strTextLog + "Refrigerator Off";
    		break;
    	case 12:
    		if(iONOFF == 1) strTextLog = strTextLog + "TV On";
    		else strTextLog = strTextLog + "TV Off";
    		break;
    	case 13:
    		strTextLog = strTextLog + "Door Open";
    		break;
    	case 14:
    		if(iONOFF == 1) strTextLog = strTextLog + "Curtain Open";
    		else strTextLog = strTextLog + "Curtain Close";
    		break;
    	case 15:
    		if(iONOFF == 1) strTextLog = strTextLog + "Air Conditioner On";
    		else strTextLog = strTextLog + "Air Conditioner Off";
    		break;
    	case 16:
    		if(iONOFF == 1) strTextLog = strTextLog + "Ventilator On";
    		else strTextLog = strTextLog + "Ventilator Off";
    		break;
    	}
		
		strTextLog = strTextLog + "\r\n";
		
		// Prepending keeps the newest line on top: after two toggles the text reads second, first,
		// then the header.
		m_strTextLog = strTextLog + m_strTextLog;
		
    }
    
    /**
     * iStart and iClose are inclusive btnControl slots. The picture arrays begin at slot 3, so
     * index i is slot - 3. For example, (10, 16) runs i from 7 to 13, drawing buttons 10 to 16
     * with a11..a17 or b11..b17.
     */
    public void ControlImageView(int iStart, int iClose)
    {
    	int iAImage[] = {R.drawable.a4, R.drawable.a5, R.drawable.a6, R.drawable.a7, R.drawable.a8, R.drawable.a9, R.drawable.a10,
    					R.drawable.a11, R.drawable.a12, R.drawable.a13, R.drawable.a14, R.drawable.a15, R.drawable.a16, R.drawable.a17};
    	int iBImage[] = {R.drawable.b4, R.drawable.b5, R.drawable.b6, R.drawable.b7, R.drawable.b8, R.drawable.b9, R.drawable.b10,
				R.drawable.b11, R.drawable.b12, R.drawable.b13, R.drawable.b14, R.drawable.b15, R.drawable.b16, R.drawable.b17};
    	
    	for(int i=iStart-3; i<iClose-2; i++)
    	{
    		if(bControl[i+3]) btnControl[i+3].setBackgroundResource(iAImage[i]);
    		else btnControl[i+3].setBackgroundResource(iBImage[i]);
    	}
    }
    
    /**
     * Picks each setting button's picture from bSensor, using the same pairing as
     * mSettingClickListener.
     */
    public void SettingImageView()
    {
    	int iAImage[] = {R.drawable.ss1, R.drawable.ss2, R.drawable.ss3};
    	int iBImage[] = {R.drawable.ss11, R.drawable.ss21, R.drawable.ss31};
    	
    	for(int i=0; i<3; i++)
    	{
    		if(bSensor[i]) btnSetting[i].setBackgroundResource(iAImage[i]);
    		else btnSetting[i].setBackgroundResource(iBImage[i]);
    	}
    }
    
    /**
     * Android passes both the down and the up event of each press through here. On main, the first
     * press takes the count to 2 and shows the toast, and the second press reaches 4 and finishes.
     * From another screen, the down event returns to main and clears m_bBackKey, so the matching
     * up event already counts as 1.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
	
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
		  
			if (!m_bBackKey) {
				m_iBackkey++;
				if (m_iBackkey == 2) {
					Toast.makeText(this, "Touch 'Back Key' once more", Toast.LENGTH_SHORT).show();
				} else if (m_iBackkey == 4) {
		   			this.finish();
				}
			} else if (m_bBackKey) {
				m_iBackkey = 0;
				setContentView(R.layout.main); //Main 다시 보여주기
				Resource();
				m_bBackKey = false;
			}

		}
		
		// Only the back key is consumed; every other key goes on to the views and the default
		// Activity handling.
		return event.getKeyCode() == KeyEvent.KEYCODE_BACK || super.dispatchKeyEvent(event);
	}
    
    /**
     * Turns one sensor message into a toast and a log line, unless that sensor's bSensor flag is
     * set.
     */
    public void SensorMsgBox(int iMsg)
    {
    	String strTextLog;
    	
    	int iTime = 3;
    	
    	SimpleDateFormat formatter = new SimpleDateFormat ( "yyyy.MM.dd HH:mm:ss", Locale.KOREA );
		strTextLog = formatter.format ( new Date () );
    	
		strTextLog = strTextLog + "\t";
		
    	// Motion is not throttled: every message shows a toast and adds a line.
    	if((iMsg == 0) && (!bSensor[iMsg]))
    	{
    		Toast.makeText(this, "Motion Detected", Toast.LENGTH_SHORT).show();
    		
    		strTextLog = strTextLog + "Motion Detected";
    		strTextLog = strTextLog + "\r\n";
    		
    		m_strTextLog = strTextLog + m_strTextLog;
    	}
    	else if((iMsg == 1) && (!bSensor[iMsg]))
    	{
    		// With iTime 3, only a message that finds the counter at 0 alerts. For example, frames
    		// one to four see 0, 1, 2, 0, so the first and fourth alert; the counter wraps from 3
    		// back to 0.
    		if(m_iSensorCount[iMsg] == 0)
    		{
    			Toast.makeText(this, "Window Opened", Toast.LENGTH_SHORT).show();
          		
          		strTextLog = strTextLog + "Window Opened";
          		strTextLog = strTextLog + "\r\n";
          		
          		m_strTextLog = strTextLog + m_strTextLog;
    		}
    		m_iSensorCount[iMsg]++;
    		if(m_iSensorCount[iMsg] == iTime) m_iSensorCount[iMsg] = 0;
    	}
    	else if((iMsg == 2) && (!bSensor[iMsg]))
    	{
    		if(m_iSensorCount[iMsg] == 0)
    		{
        		Toast.makeText(this, "Gas Leak", Toast.LENGTH_SHORT).show();
        		
           		strTextLog = strTextLog + "Gas Leak";
           		strTextLog = strTextLog + "\r\n";
           		
           		m_strTextLog = strTextLog + m_strTextLog;
    		}
    		m_iSensorCount[iMsg]++;
    		if(m_iSensorCount[iMsg] == iTime) m_iSensorCount[iMsg] = 0;
    	}
    }

    /* Uart 수신 처리 */
	Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {         
            // The message codes 0 to 2 set by onReceive match the sensor indexes SensorMsgBox
            // uses.
            switch (msg.what) {
            case 0: // Motion Sensor
            	SensorMsgBox(0);
                break;
            case 1: // Window Sensor
            	SensorMsgBox(1);
            	break;
            case 2: // Gas Sensor
            	SensorMsgBox(2);
            	break;
            }
        }
    };
    
    /* Door Open-Close 처리 */
	private Handler handlerD= new Handler()
    {
        // Runs a two-step door timer. Message 0 queues message 1 for 5000 ms later, and message 1
        // redraws slot 13 as off, clears its state and logs it.
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 0:
                	handlerD.sendEmptyMessageDelayed(1,5000);
                    break;
                case 1:
                	btnControl[13].setBackgroundResource(R.drawable.b14);
                	bControl[13] = false;
                	LogView(13, 0);
                    break;   
                                
            }
        }
    };
    
	@Override
	public void onReceive(byte[] buffer, int size) {
		// Bytes 7 and 9 are read without checking size, so every frame passed in must hold at
		// least ten bytes. Byte 7 is the sensor's item id and byte 9 its type: motion (PIR) becomes
		// message 0, window (REED) message 1 and gas message 2. Any other frame is dropped silently.
		if(buffer[7]==SerialDev.MOVING_DETECTION && buffer[9] == SerialDev.PIR)
    	{
    		// The no-argument Handler is bound to the looper of the thread that built the
    		// activity, so SensorMsgBox, its toasts and its log updates run there, not on the
    		// thread calling onReceive. Message.obtain takes a message from the shared pool.
    		handler.sendMessage(Message.obtain(handler, 0));
    	}
    	else if(buffer[7]==SerialDev.WINDOW_OPEN_DETECTION && buffer[9] == SerialDev.REED)
    	{
    		handler.sendMessage(Message.obtain(handler, 1));
    	}
    	else if(buffer[7]==SerialDev.GASS_DETECTION && buffer[9] == SerialDev.GASS)
    	{
    		handler.sendMessage(Message.obtain(handler, 2));
    	}
	}

}
