/*
 * Lists the saved backup schedules, with a first row that opens the form for a new schedule and
 * one row per schedule showing its name and note. onCreate loads every schedule into the
 * ScheduleManager singleton and installs an adapter that reads straight from it, so list position
 * p maps to schedule index p-1. Tapping a schedule row builds a text summary of its time,
 * frequency and data options and shows it in a dialog fragment. The dialog's delete button and
 * each row's delete button both call deleteSchedule, which asks LocalBackupService to cancel the
 * schedule by name, removes it and refreshes the list.
 */
package com.galvador.syncdroid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import junit.framework.Assert;

public class FragmentItemsSchedule extends ListFragment {
	public static final String TAG = FragmentItemsSchedule.class.getSimpleName();
	private TextView optionText;
	
	/**
	 * idx is a schedule index, not a list position. The name is read before removeSchedule runs,
	 * because after removal idx points at another schedule or at nothing.
	 */
	private void deleteSchedule(int idx)
	{
		ScheduleManager SchManager = ScheduleManager.getInstance();
		//Cancel the service
		Intent intent = new Intent();
		intent.setClass(AppGlobals.appContext, LocalBackupService.class);
		intent.putExtra("action", "com.galvador.syncdroid.cancelScheduledBackup");
		intent.putExtra("scheduleName", SchManager.getSchedule(idx).name);
		getActivity().startService(intent);
		
		SchManager.removeSchedule(idx);
		BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
		adapter.notifyDataSetChanged();
	}
	private static class ScheduleAdapter extends BaseAdapter
	{
		/**
		 * Static, so every adapter instance shares one inflater, and each constructor call
		 * replaces it.
		 */
		private static LayoutInflater inflater;
		
		public ScheduleAdapter(FragmentItemsSchedule fragment)
		{	
			super();
			m_fragment = fragment;
			m_activity = fragment.getActivity();
			inflater = (LayoutInflater) m_activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		@Override
		public int getCount() {
			// first row is the "new schedule" entry
			return ScheduleManager.getInstance().getCount() + 1;
		}
	
		@Override
		public Object getItem(int idx)
		{
			// Rows look up their schedule from ScheduleManager in getView, so no item object is
			// needed here.
			return null;
		}

		@Override
		public long getItemId(int idx) {

			return idx;
		}

      
		/**
		 * Two view types keep the list from handing a recycled new-schedule row to a schedule row
		 * or the other way round. That lets getView trust the holder tag on type-0 views.
		 */
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) 
		{
			if(position == 0)
			{
				return 1;	//New schedule
			}
			else
			{
				return 0;	//scheduled
			}
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) 
		{
			int nType = getItemViewType(position);
			if(1 == nType)	//New schedule
			{
				if(null == convertView)
				{
					convertView = inflater.inflate(R.layout.adapter_item_new_schedule, null);
				}
			}
			else //scheduled
			{
				Assert.assertTrue(nType == 0);
				if(null == convertView)
				{
					convertView = inflater.inflate(R.layout.adapter_item_schedule, null);
					ItemViewHolder holder = new ItemViewHolder();
					holder.nameView = (TextView)convertView.findViewById(R.id.schedule_name);
					holder.noteView = (TextView)convertView.findViewById(R.id.extraText);
					convertView.setTag(holder);
				}
				
				ItemViewHolder holder = (ItemViewHolder)convertView.getTag();
				Assert.assertTrue(holder != null);
				ScheduleManager manager = ScheduleManager.getInstance();
				holder.nameView.setText(manager.getSchedule(position-1).name);
				holder.noteView.setText(manager.getSchedule(position-1).note);
				
				// The listener is set again on every bind, so a recycled row deletes the schedule
				// it now shows, not the one it showed before.
				Button button = (Button)convertView.findViewById(R.id.button_delete_schedule);
				if(null != button)
				{
					button.setOnClickListener(
										new View.OnClickListener() 
										{
											
											@Override
											public void onClick(View v) {
												m_fragment.deleteSchedule(position-1);
											}
										});
				}
			}
			return convertView;
		}

		FragmentItemsSchedule m_fragment = null;
		FragmentActivity m_activity = null;
		
		private class ItemViewHolder
		{
			
			TextView nameView = null;
			TextView noteView = null;
		}
	}
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		// Looked up in the activity's layout, not this fragment's view, so the activity must
		// already have set its content view.
		optionText = (TextView)getActivity().findViewById(R.id.optiontext);
		optionText.setText(getString(R.string.menu_backup_to));
		optionText.setVisibility(View.INVISIBLE);
		
		ScheduleManager manager = ScheduleManager.getInstance();
		// Schedules are loaded before the adapter is attached, so getCount counts them from the
		// first layout.
		manager.loadAll();
		
		ScheduleAdapter adapter = new ScheduleAdapter(this);
		setListAdapter(adapter);
	}
	
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) 
	{
		if(position == 0)	//Create new schedule 
		{
			FragmentActivity activity = getActivity();
			if(activity instanceof ActivityOption)
			{
				FragmentScheduledOption fragment = new FragmentScheduledOption();
				((ActivityOption)activity).showFragment(fragment);
			}
			else
			{
				// Always fails, so a host other than ActivityOption stops with an assertion error.
				Assert.assertNotNull(null);
			}
		}
		else	//check the schedule
		{
			ScheduleManager.Schedule sch = ScheduleManager.getInstance().getSchedule(position-1);
			String string = getString(R.string.string_name) + ":" + sch.name;
			if(sch.note != null)
			{
				string += "\n" + getString(R.string.string_note) + ":" + sch.note;
			}
			
			// Converts the first run's epoch milliseconds to local wall-clock fields.
			Time time =new Time(Time.getCurrentTimezone());
			time.set(sch.firstExecute);

			// Pads only the minute: hour 7 and minute 5 print as 7:05, while hour 7 and minute 30
			// print as 7:30.
			if(time.minute < 10)
			{
				string += ("\n" + getString(R.string.string_time) + ":"+time.hour+":0"+time.minute);
			}
			else
			{
				string += ("\n" + getString(R.string.string_time) + ":"+ time.hour+":"+time.minute);
			}
			
			// period is in milliseconds and one day is 86,400,000 ms. Integer division maps a
			// 1.5-day period (129,600,000) to 1, so it shows as every day. A period whose quotient
			// is neither 1 nor 7 adds no frequency line.
			if(sch.period/(24*60*60*1000) == 1)//every day
			{
				string += "\n" + getString(R.string.string_frequency) + ": every day" + "\t";
			}
			else if(sch.period/(24*60*60*1000) == 7)//every week
			{
				String date= "";
				// state 0..6 maps to Monday..Sunday; any other value leaves the day blank.
				switch(sch.state)
				{
				case 0:date = "Monday";
					break;
				case 1:date = "Tuesday";
					break;
				case 2:date = "Wednesday";
					break;
				case 3:date = "Thursday";
					break;
				case 4:date = "Friday";
					break;
				case 5:date = "Saturday";
					break;
				case 6:date = "Sunday";
					break;
				} 
				string += "\n" + getString(R.string.string_frequency) + ": every " +date;
			}
			
			String strOption = "";
			// Each set bit appends its label. Labels follow the order of these checks, not bit
			// order, so 0x09 yields the contact label and then the sms label.
			if((sch.option&(2)) > 0)
			{
				strOption += "+" + getString(R.string.option_bookmark);
			}
			if((sch.option&(8)) > 0)
			{
				strOption += "+" + getString(R.string.option_contact);
			}
			if((sch.option&(1)) > 0)
			{
				strOption += "+" + getString(R.string.option_sms);
			}
			if((sch.option&(4)) > 0)
			{
				strOption += "+" + getString(R.string.option_callLog);
			}
			if((sch.option&(0x20)) > 0)
			{
				strOption += "+" + getString(R.string.option_audio);
			}
			if((sch.option&(0x10)) > 0)
			{
				strOption += "+" + getString(R.string.option_photo);
			}
			if((sch.option&(0x80)) > 0)
			{
				strOption += "+" + getString(R.string.option_photo_dcim);
			}
			if((sch.option&(0x40)) > 0)
			{
				strOption += "+" + getString(R.string.option_video);
			}
			
			if(strOption.length()>0)
			{
				// Drops the leading "+" so the labels read joined, for example "+A+B" becomes
				// "A+B". With no bits set the text stays empty.
				strOption = strOption.substring(1);
			}
			string += "\n" + getString(R.string.string_option) + " :" +strOption; 
			
			ScheduleDetailDialogFragment dialog = new ScheduleDetailDialogFragment();
			dialog.setMessage(string);
			// Stores the schedule index, not the list position, and the owner lets the delete
			// button reach this fragment.
			dialog.setScheduleIndex(position-1);
			dialog.setOwner(this);
			dialog.show(getFragmentManager(), "ScheduleDetailDialogFragment");
			
		}
	}
	
	public static class ScheduleDetailDialogFragment extends DialogFragment 
	{
		/**
		 * Stays -1 until setScheduleIndex is called.
		 */
		private int scheduleIndex = -1;
		private String message = "";
		FragmentItemsSchedule owner = null;
		public void setOwner(FragmentItemsSchedule fragment)
		{
			owner = fragment;
			// Kept by the fragment manager, so that a recreated dialog finds its owner again.
			setTargetFragment(fragment, 0);
		}
        public void setMessage( String msg)
        {
        	message = msg;
        }
        
        public void setScheduleIndex(int nIndex)
        {
        	scheduleIndex = nIndex;
        }
        
		/**
		 * A recreated dialog is built through the default constructor, so message and index would
		 * fall back to their defaults unless saved here.
		 */
		@Override
		public void onSaveInstanceState(Bundle outState)
		{
			super.onSaveInstanceState(outState);
			outState.putString("message", message);
			outState.putInt("scheduleIndex", scheduleIndex);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) 
		{
			if(savedInstanceState != null)
			{
				message = savedInstanceState.getString("message");
				scheduleIndex = savedInstanceState.getInt("scheduleIndex");
				// The plain owner field is not restored on recreation, but the fragment manager
				// keeps the target fragment, so it is read back from there.
				owner = (FragmentItemsSchedule) getTargetFragment();
			}
			// Use the Builder class for convenient dialog construction
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(message)
			       .setPositiveButton(getString(R.string.string_delete), new DialogInterface.OnClickListener() 
			       {
			           public void onClick(DialogInterface dialog, int id) 
			           {
			        	   if(owner!= null)
			        	   {
			        		   // The index was fixed when the dialog opened, so this deletes
			        		   // whatever schedule sits at that index now.
			        		   owner.deleteSchedule(scheduleIndex);
			        	   }
			           }
			       })
			       .setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() 
			       {
			           // The button only closes the dialog and has no other action.
			           public void onClick(DialogInterface dialog, int id) 
			           {
			           }
			       });
			// Create the AlertDialog object and return it
			return builder.create();
		}
	}

	@Override
	public void onResume() {
		// onCreate runs only once per fragment, so returning to this screen hides the activity's
		// option text again here.
		optionText.setVisibility(View.INVISIBLE);
		
		super.onResume();
	}
}
