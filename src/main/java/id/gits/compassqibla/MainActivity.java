/*
 * Shows a compass needle that points toward Mecca, along with the street address, the angle and
 * direction to Mecca, and the distance to it. getlocation picks a location from the best
 * provider's last fix, or from coordinates saved in shared preferences when no provider is enabled
 * or no fix exists; the menu dialog lets the user type one instead. Each of these paths saves the
 * coordinates back to preferences and calls set() to fill the text views. While the activity is
 * resumed, orientation readings drive onSensorChanged, which turns the needle image using the
 * device heading, the magnetic declination and the bearing from mylocation to the fixed Mecca
 * point. mylocation, mylattitude and mylongitude are shared state read by set() and
 * onSensorChanged, so a location must be in place before either runs.
 */
package id.gits.compassqibla;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class MainActivity extends Activity implements SensorEventListener{
	/**
	 * Angle the needle was last rotated to, used as the start of the next animation; the first
	 * reading animates from 10 degrees.
	 */
	private float currentDegree = 10f;
 	
	private SensorManager mSensorManager;
	//GPS
	LocationManager locationManager;
	/**
	 * Current position used for every reading; it is set by getlocation, the location listener or
	 * the dialog.
	 */
	Location mylocation;
	String provider;
	EditText etlon,etlat;
	/**
	 * Preferences file holding the last latitude and longitude as strings and the last geocoded
	 * street, city and country; the editor is shared by every write to it.
	 */
	SharedPreferences pref;
	SharedPreferences.Editor editor;
	
	//ELEMENT
	private ImageView imgjarum;
	TextView tvdescription;
	TextView tvlocation;
	
	//VARIABEL
	Double lastlattitude;
	Double lastlongitude;
	Double mylongitude;
	Double mylattitude;
	Location meccalocation;
	/**
	 * Fixed target coordinates in degrees; onCreate builds meccalocation from them for bearing and
	 * distance.
	 */
	Double meccalattitude = 21.42252;
	Double meccalongitude = 39.826138;
	/**
	 * Set to true on every path through getlocation, so its final check always runs.
	 */
	boolean done =false;
	LocationListener mlocListener;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		imgjarum=(ImageView)findViewById(R.id.img);
		tvlocation=(TextView)findViewById(R.id.txtloc);
		tvdescription=(TextView)findViewById(R.id.txtdeg);
		
		//GPS SERVICE
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		pref = getApplicationContext().getSharedPreferences("lastlocation", MODE_PRIVATE);
		// Saved coordinates are read once here; with nothing saved, the defaults give -90, -180,
		// which the fallbacks in getlocation then use.
		lastlattitude=Double.valueOf(pref.getString("latitude", "-90"));
		lastlongitude=Double.valueOf(pref.getString("longitude", "-180"));
		editor = pref.edit();
		//BACKUP MECCA LOCATION
		meccalocation = new Location("");
		meccalocation.setLongitude(meccalongitude);
		meccalocation.setLatitude(meccalattitude);
		
		
		// Must run after pref, editor and meccalocation are set, because it saves to preferences
		// and calls set(), which measures the distance to meccalocation.
		getlocation();
 		
 		   //**********************
    	   //ADMOB
    	   //**********************
    	   AdView adView = (AdView) this.findViewById(R.id.adView);
          AdRequest adRequest = new AdRequest.Builder().build();
         adView.loadAd(adRequest);
	}
	
	   //****************************
    	//GOOGLE ANALYTIC
       //****************************
       @Override
       protected void onStart() {
            super.onStart();
            // Paired with activityStop in onStop, so the tracker sees each visible span of the
            // activity.
            EasyTracker.getInstance(this).activityStart(this);
        }    	

        @Override
        public void onStop() {
            super.onStop();
            EasyTracker.getInstance(this).activityStop(this);
        }
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.action_menu, menu);
        return super.onCreateOptionsMenu(menu);
        
    }
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.setlocation:{
            	// Dialog for typing coordinates by hand; its local etlon and etlat hide the fields
            	// with the same names.
            	final Dialog d =new Dialog(this);
            	d.requestWindowFeature(Window.FEATURE_NO_TITLE);
            	d.setContentView(R.layout.dialog_setlocation);
            	final EditText etlon=(EditText)d.findViewById(R.id.etlon);
            	final EditText etlat=(EditText)d.findViewById(R.id.etlat);
            Button btncancel=(Button)d.findViewById(R.id.btncancel);
            btncancel.setOnClickListener(new View.OnClickListener() {              
                @Override
                public void onClick(View v) {
                    d.dismiss();
                }                   
            });
            Button btnset=(Button)d.findViewById(R.id.btnset);
            btnset.setOnClickListener(new View.OnClickListener() {              
                @Override
                public void onClick(View v) {
                	String longitude =etlon.getText().toString();
                	String latitude=etlat.getText().toString();
                	// Blank fields and text that Double.valueOf can't parse both give the same
                	// message and keep the dialog open.
                	if(longitude.isEmpty() || latitude.isEmpty()){
                		msg(MainActivity.this,"Please enter the value!",true);
                	}else{
                		try{
                			mylongitude=Double.valueOf(longitude);
                			mylattitude=Double.valueOf(latitude);
                		}catch(NumberFormatException e){
                			msg(MainActivity.this,"Please enter the value!",true);
                			return;
                		}
                		// Bounds are inclusive: 180 and -90 pass, while 180.5 or 200 is rejected
                		// and the dialog stays open. Longitude is checked before latitude, so only
                		// the first bad value is reported.
                		if(mylongitude<-180 || mylongitude>180){
                			msg(MainActivity.this, "(Longitude) Don't enter value that smaller than -180 or higher than 180!", true);
                		}else{
                			if(mylattitude<-90 || mylattitude>90){
                				msg(MainActivity.this, "(Lattitude) Don't enter value that smaller than -90 or higher than 90!", true);
                			}else{
                					// A valid pair replaces the current location and is saved over
                					// the old one, so it is reused when no provider is available;
                					// the text is refreshed before the dialog closes.
                					mylocation=new Location("");
                		    		mylocation.setLatitude(mylattitude);
                		    		mylocation.setLongitude(mylongitude);
                		    		editor.remove("latitude");
                		    		editor.remove("longitude");
                		    		editor.putString("latitude", String.valueOf(mylocation.getLatitude()));
    					    		editor.putString("longitude", String.valueOf(mylocation.getLongitude()));
    					    		editor.apply();
                		    		set();
                					d.dismiss();
                			}
                		}
                	}
                }                   
            });   
            d.show();
                // Shown every time the dialog opens.
                Toast.makeText(this, "coming soon..", Toast.LENGTH_SHORT).show();
                break;
            }
            case R.id.refresh:{
            	getlocation();
            	break;
            }
            default:
                return super.onOptionsItemSelected(item);
                
        }
        // Returning true marks the two handled items as consumed.
        return true;
    }
	/**
	 * Chooses the current location, saves it and refreshes the text; it is called from onCreate
	 * and from the refresh menu item.
	 */
	public void getlocation(){
			if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				 // Only the newest listener stays registered; it is removed when the activity is destroyed.
				 if(mlocListener!=null) locationManager.removeUpdates(mlocListener);
				 // Each fix is copied into a new Location held in mylocation, which
				 // onSensorChanged reads. set() is not called here, so the text changes only on
				 // the next getlocation call or dialog entry.
				 mlocListener = new LocationListener(){
			    	   @Override
			    	   public void onLocationChanged(Location location) {
			    		   mylocation = new Location("");
			    		   mylocation.set(location);
			    		   if(mylocation!=null){
			            		done=true;
			            	}
			    	   }
			
			    	   @Override
			    	   public void onStatusChanged(String provider, int status, Bundle extras) {
			    		 		
			    	   }

					@Override
					public void onProviderEnabled(String provider) {
						
					}

					@Override
					public void onProviderDisabled(String provider) {
						
					}
			    	 };
			    	 // Getting the name of the best provider
		            Criteria criteria=new Criteria();
		            // Passing false lets it return a provider even if that provider is disabled;
		            // an empty Criteria sets no requirement on accuracy or power.
		            provider = locationManager.getBestProvider(criteria, false);

		            // Getting Current Location
		            locationManager.requestLocationUpdates(provider, 0, 0, mlocListener);
		            // May be null when the provider has no stored fix; that case falls through to
		            // the saved coordinates below.
		            mylocation = locationManager.getLastKnownLocation(provider);
		            done=true;
			}else{
				// With both providers off, the saved coordinates become the location, or -90, -180
				// if none were saved.
				msg(MainActivity.this, "Your network and gps is disabled ! we're using your last location now!", false);
				mylocation=new Location("");
	    		mylocation.setLatitude(lastlattitude);
	    		mylocation.setLongitude(lastlongitude);
	    		done=true;
			}
	        if(done){
	        	 // Each branch saves the chosen coordinates, even when they came from preferences,
	        	 // and calls set(), which needs mylattitude and mylongitude filled first.
	        	 if(mylocation != null){
	        		 mylongitude=mylocation.getLongitude();
	        		 mylattitude=mylocation.getLatitude();
	        		 editor.remove("latitude");
			    		editor.remove("longitude");
			    		editor.putString("latitude", String.valueOf(mylocation.getLatitude()));
			    		editor.putString("longitude", String.valueOf(mylocation.getLongitude()));
			    		editor.apply();
	                 set();
	            }else{
	            	msg(MainActivity.this, "we can't determine your location ! now we're using your last location !", false);
	            	mylocation=new Location("");
		    		mylocation.setLatitude(lastlattitude);
		    		mylocation.setLongitude(lastlongitude);
		    		mylongitude=mylocation.getLongitude();
	       		 	mylattitude=mylocation.getLatitude();
	       		 	editor.remove("latitude");
		    		editor.remove("longitude");
		    		editor.putString("latitude", String.valueOf(mylocation.getLatitude()));
		    		editor.putString("longitude", String.valueOf(mylocation.getLongitude()));
		    		editor.apply();
	       		 	set();
	            }
             }
	}
    /**
     * Builds the text "street\ncity, country" from the first address the geocoder finds and caches
     * its parts in preferences. When both providers are off, it rebuilds the text from that cache
     * instead, with placeholder defaults if nothing was cached.
     */
    public String GetAddress(Double lat, Double lon){
    	  String ret = "";
    	  String street,city,country;
    	  if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
    	 Geocoder geocoder = new Geocoder(this, Locale.getDefault());
    	     boolean finish=false;
    	     int tries=0;
    	     // An empty result or an IOException makes it ask again, up to three times in all; if no
    	     // address comes, the address is left blank.
    	     while(!finish && tries++<3){
    	   try {
    	    List<Address> addresses = geocoder.getFromLocation(lat, lon, 1);
    	    if (addresses != null && addresses.size() > 0) {
    	     // The first two address lines are used as street and city.
    	     street=addresses.get(0).getAddressLine(0);
    	     city=addresses.get(0).getAddressLine(1);
    	     country=addresses.get(0).getCountryName();
    	     ret=street+"\n"+city+", "+country;
    	     editor.remove("street");
	    		editor.remove("city");
	    		editor.remove("country");
	    		editor.putString("street", street);
	    		editor.putString("city", city);
	    		editor.putString("country", country);
	    		editor.apply();
    	     finish=true;
    	    }
    	   } catch (IOException e) {
    	    e.printStackTrace();
    	   }
    	     }
    	  }else{
    		  street=pref.getString("street", "Antartica");
    		  city=pref.getString("city", " ");
    		  country=pref.getString("country", "Antartica");
    		  ret=street+"\n"+city+", "+country;
    	  }
    	  return ret;
    	 }
	/**
	 * Computes the initial great-circle bearing from the first point to the second with the atan2
	 * formula. It normalises the angle to 0..360 by adding 360 and taking the remainder, then
	 * returns 360 minus it, so the result counts anticlockwise from north. Example: a raw atan2 of
	 * -65 degrees becomes 295, and 65 is returned; a bearing of exactly 0 returns 360.
	 */
	public double countdegree(Double latitude,Double longitude,Double latitude2,Double longitude2){
		double fromlatitude,fromlongitude,tolatitude,tolongitude;
		fromlatitude= Math.toRadians(latitude);
		fromlongitude= Math.toRadians(longitude);
		tolatitude = Math.toRadians(latitude2);
		tolongitude = Math.toRadians(longitude2);
	
		double y = Math.sin(tolongitude-fromlongitude) * Math.cos(tolatitude);
		double x = Math.cos(fromlatitude)*Math.sin(tolatitude) -
		           Math.sin(fromlatitude)*Math.cos(tolatitude)*Math.cos(tolongitude-fromlongitude);
		double brng = Math.atan2(y, x);
		brng = Math.toDegrees(brng);
		brng = (brng + 360) % 360;
		return 360.0 - brng;
		
	}
	/**
	 * Treats the coordinate differences as flat x and y, so the angle runs from -180 to 180
	 * degrees east of north, and each 45-degree sector maps to a name. Example: a longitude
	 * difference of -45 and a latitude difference of 45 give -45 degrees, index -1, plus 8 gives
	 * 7, North West.
	 */
	public String cardinal(Double latitude,Double longitude,Double latitude2,Double longitude2){
		Double radians = Math.atan2((longitude2-longitude),(latitude2-latitude));
		Double compassReading = radians * (180.0/Math.PI);
		String[] coordNames = {"North","North East","East","South East","South","South West","West","North West","North"};
		int coordIndex = (int)Math.round(compassReading/45);
		if (coordIndex < 0) {
		    coordIndex = coordIndex + 8;
		}
		return coordNames[coordIndex];
	}
	@Override
	protected void onResume(){
	super.onResume();
	// The first value of each orientation reading is the azimuth used in onSensorChanged;
	// SENSOR_DELAY_GAME gives a fast rate for smooth turning, and onPause removes this
	// registration.
	mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	protected void onPause() {
	super.onPause();
	mSensorManager.unregisterListener(this);
	}

	@Override
	protected void onDestroy() {
	super.onDestroy();
	if(mlocListener!=null) locationManager.removeUpdates(mlocListener);
	}

	@Override
	
	public void onSensorChanged(SensorEvent event) {
	// values[0] is the heading from magnetic north in degrees.
	float azimuth = event.values[0];
	float truenorth;
    // bearingTo gives degrees east of true north, from -180 to 180, along the great circle to
    // Mecca.
    float bearing=mylocation.bearingTo(meccalocation);
    // The declination at the current position and fix time turns the magnetic heading into a true
    // one.
    GeomagneticField geofield = new GeomagneticField(
 	(float) mylocation.getLatitude(),
 	(float) mylocation.getLongitude(),
 	(float) mylocation.getAltitude(),
 	mylocation.getTime());

    truenorth=azimuth+geofield.getDeclination(); // converts magnetic north into true north

    // Example: heading 100, declination 1 and bearing 65 give 36, so the image turns to -36
    // degrees. Only values of 360 or more are brought down; negative values are passed on as they
    // are.
    float result=truenorth-bearing;
    if(result>=360)
    result=result-360;
	RotateAnimation ra = new RotateAnimation(currentDegree,-result,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
	// A 1 ms animation with fillAfter keeps the image at the new angle between readings, and
	// storing currentDegree makes the next animation start there.
	ra.setDuration(1);
	ra.setFillAfter(true);
	imgjarum.startAnimation(ra);
	currentDegree = -result;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}
	/**
	 * Fills both text views from the shared coordinates: the address, the rounded countdegree
	 * angle with the cardinal name toward Mecca, and the distance.
	 */
	public void set(){
		float totalm= mylocation.distanceTo(meccalocation);
		// Metres to kilometres, rounded to the nearest: 1234567 m shows as 1235 KM.
		float totalkm=totalm/1000;
		tvlocation.setText(GetAddress(mylattitude,mylongitude));
		tvdescription.setText(String.valueOf(Math.round(countdegree(mylattitude, mylongitude, meccalattitude, meccalongitude)))
				+" degrees from North to "+cardinal(mylattitude, mylongitude, meccalattitude, meccalongitude)+"\n"+String.valueOf(Math.round(totalkm))+" KM to Mecca");
	}
	/**
	 * A true lengthshort shows a short toast; false shows a long one.
	 */
	private void msg(Context context,CharSequence text,boolean lengthshort){
		 if(lengthshort){
			 Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
		 }else{
			 Toast.makeText(context, text, Toast.LENGTH_LONG).show();
		 }
	}
}
