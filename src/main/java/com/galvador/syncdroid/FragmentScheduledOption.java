/*
 * Builds a screen for creating a scheduled backup: a 15-row list holds name and note boxes, a
 * daily or weekly choice, the first run time and eight backup option checkboxes. Row views write
 * user input straight into the fragment's fields (scheduleName, scheduleNote, frequency, time,
 * selectedChoice, scheduleInfo.state, options), and saveSchedule reads them all back. Saving can
 * start from the activity's option text view or from the menu item with id 1. saveSchedule
 * validates the input, registers the schedule with ScheduleManager, starts LocalBackupService with
 * the schedule in the intent and pops the fragment off the back stack.
 */
package com.galvador.syncdroid;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Calendar;

import junit.framework.Assert;

/**
 * Registers itself with TimePickerFragment so the picked hour and minute come back through
 * onTimeSet.
 */
public class FragmentScheduledOption extends ListFragment implements TimePickerFragment.TimeSetListener{

	private final static String logTag = FragmentScheduledOption.class.getSimpleName();
	/**
	 * Row of the edit box last touched (0 name, 1 note), or -1 for none; getView requests focus on
	 * the name box when this matches its row, so focus can come back after the list redraws.
	 */
	private int focusedItem = -1;
	
	private LayoutInflater inflater;
	private TextView optionText;
	private RadioButton everyDayRadio;
	/**
	 * Index picked in the weekly dialog; saveSchedule stores it as the new schedule's state. It
	 * stays 0 until a choice is made.
	 */
	private int selectedChoice;
	private String scheduleName = "";
	private String scheduleNote = "";
	
	private Frequency frequency = Frequency.Frequency_Every_Day;
	/**
	 * First execution time in milliseconds. The time picker sets it to today at its hour and minute;
	 * saving a weekly schedule moves it to the picked weekday.
	 */
	private long time = FileUtils.currentTimeMillis();
	
	/**
	 * Only its state field is used here, both as the dialog's preselected choice and as the base
	 * of the first-run offset in saveSchedule.
	 */
	private ScheduleManager.Schedule scheduleInfo = new ScheduleManager.Schedule();
	
	/**
	 * One entry per option row: list position 7 + i shows options[i], and buildOptionMask reads
	 * each checked flag by index.
	 */
	private OptionItem[] options = new OptionItem[8];
	
	private class OptionItem {
		int iconRes = 0;
		String title;
		String description;
		boolean selectable = true;
		boolean checked = false;
	}
	
	/**
	 * Turns the checked flags into a bit mask. Bits don't follow array order: index 4 sets 0x20
	 * and index 5 sets 0x10. With the defaults from initOptions (first four checked) the mask is
	 * 0x1|0x2|0x4|0x8 = 0xF; a zero mask makes saveSchedule refuse to save.
	 */
	private int buildOptionMask() {
		int option = 0;
		if (options[0].checked) {
			option |= 0x1;   // sms
		}
		if (options[1].checked) {
			option |= 0x2;   // bookmark
		}
		if (options[2].checked) {
			option |= 0x4;   // call log
		}
		if (options[3].checked) {
			option |= 0x8;   // contact
		}
		if (options[4].checked) {
			option |= 0x20;  // audio
		}
		if (options[5].checked) {
			option |= 0x10;  // photo
		}
		if (options[6].checked) {
			option |= 0x80;  // photo dcim
		}
		if (options[7].checked) {
			option |= 0x40;  // video
		}
		return option;
	}
	
	/**
	 * Fills all eight slots in the order buildOptionMask expects; the first four start checked and
	 * the rest unchecked. It calls getString, so it needs an attached fragment, which onCreate
	 * provides.
	 */
	private void initOptions() {
		OptionItem item;
		int index = 0;
		item = new OptionItem();
		item.iconRes = R.drawable.icon_sms;
		item.title = getString(R.string.option_sms);
		item.description = getString(R.string.schedule_sms_desc);
		item.selectable = true;
		item.checked = true;
		options[index++] = item;
		
		item = new OptionItem();
		item.iconRes = R.drawable.icon_bookmark;
		item.title = getString(R.string.option_bookmark);
		item.description = getString(R.string.schedule_bookmark_desc);
		item.selectable = true;
		item.checked = true;
		options[index++] = item;
		
		item = new OptionItem();
		item.iconRes = R.drawable.icon_calllog;
		item.title = getString(R.string.option_callLog);
		item.description = getString(R.string.schedule_calllog_desc);
		item.selectable = true;
		item.checked = true;
		options[index++] = item;
		
		item = new OptionItem();
		item.iconRes = R.drawable.icon_contact;
		item.title = getString(R.string.option_contact);
		item.description = getString(R.string.schedule_contact_desc);
		item.selectable = true;
		item.checked = true;
		options[index++] = item;
		
		item = new OptionItem();
		item.iconRes = R.drawable.icon_audio;
		item.title = getString(R.string.option_audio);
		item.description = getString(R.string.schedule_audio_desc);
		item.selectable = true;
		item.checked = false;
		options[index++] = item;
		
		item = new OptionItem();
		item.iconRes = R.drawable.icon_photo;
		item.title = getString(R.string.option_photo);
		item.description = getString(R.string.schedule_photo_desc);
		item.selectable = true;
		item.checked = false;
		options[index++] = item;
		
		item = new OptionItem();
		item.iconRes = R.drawable.icon_photodcim;
		item.title = getString(R.string.option_photo_dcim);
		item.description = getString(R.string.schedule_photo_dcim_desc);
		item.selectable = true;
		item.checked = false;
		options[index++] = item;
		
		item = new OptionItem();
		item.iconRes = R.drawable.icon_video;
		item.title = getString(R.string.option_video);
		item.description = getString(R.string.schedule_video_desc);
		item.selectable = true;
		item.checked = false;
		options[index++] = item;
	}
	
	/**
	 * Turns the host activity's option text view into an add button and restores the four saved
	 * fields if there are any. It then builds options before setting the adapter, so getView can
	 * read them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		optionText = (TextView)(getActivity().findViewById(R.id.optiontext));
		optionText.setText(this.getString(R.string.menu_add));
		optionText.setVisibility(TextView.VISIBLE);
		optionText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveSchedule();
			}
		});
		
		
		if (savedInstanceState != null) {
			scheduleName = savedInstanceState.getString("name");
			scheduleNote = savedInstanceState.getString("note");
			// Any stored frequency value other than the weekly one (2) falls back to daily.
			frequency = savedInstanceState.getInt("frequency") == Frequency.Frequency_Every_Week.getValue()
					? Frequency.Frequency_Every_Week : Frequency.Frequency_Every_Day;
			time = savedInstanceState.getLong("time");
		}
		
		initOptions();
		this.inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Pans the window for the soft keyboard instead of resizing it.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		setListAdapter(new ScheduleAdapter());
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Item id 1 is what onOptionsItemSelected checks before calling saveSchedule.
		menu.add(0, 1, 0, getString(R.string.menu_add)).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 1) {
			saveSchedule();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Stores name, note, frequency value and time under the keys that onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (outState != null) {
			outState.putString("name", scheduleName);
			outState.putString("note", scheduleNote);
			outState.putInt("frequency", frequency.getValue());
			outState.putLong("time", time);
		}
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Fixed layout of 15 rows: 0 name box, 1 note box, 2 frequency label, 3 daily/weekly radios, 4
	 * time label, 5 time row, 6 options label, and 7 to 14 one row per options entry. Positions 0
	 * to 6 each have their own view type, so a recycled view always matches its row's layout.
	 */
	class ScheduleAdapter extends BaseAdapter {

		class EditBoxHolder {
			EditText editText;
			TextWatcher watcher;
		}
		
		@Override
		public int getCount() {
			return 15;
		}

		@Override
		public Object getItem(int position) {
			// Rows carry no item objects; getView reads the fragment's fields directly.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 8;
		}
		
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}
		
		@Override
		public boolean isEnabled(int position) {
			// The three label rows (types 2, 4 and 6) can't be clicked or selected.
			int type = getItemViewType(position);
			if (type == 2 || type == 4 || type == 6) {
				return false;
			}
			return true;
		}
		
		/**
		 * Positions 0 to 6 map to the type with the same number, and every later position is an
		 * option row.
		 */
		@Override
		public int getItemViewType(int position) {
			if (position == 0) {
				return 0;
			} else if (position == 1) {
				return 1;
			} else if (position == 2) {
				return 2;
			} else if (position == 3) {
				return 3;
			} else if (position == 4) {
				return 4;
			} else if (position == 5) {
				return 5;
			} else if (position == 6) {
				return 6;
			} else {
				return 7;
			}
		}
		
		@Override
		public View getView(int position, View convertView,
				ViewGroup parent) {
			
			int type = getItemViewType(position);
			if (type == 0) {   //name box
				EditBoxHolder holder;
				View scheduleItem = convertView;
				if (convertView == null) {
					holder = new EditBoxHolder();
					scheduleItem = inflater.inflate(R.layout.schedule_item_editbox, null);
					
					LinearLayout separator = (LinearLayout)(scheduleItem.findViewById(R.id.linear_space_separator));
					separator.setVisibility(View.GONE);
					
					holder.editText = (EditText) (scheduleItem.findViewById(R.id.edit_box_text));
					holder.editText.setTag(holder);
					scheduleItem.setTag(holder);
				} else {
					// Recycled rows reuse the holder that was stored in the view's tag when it was
					// inflated.
					holder =(EditBoxHolder) scheduleItem.getTag();
				}
				
				if (focusedItem == position) {
					holder.editText.requestFocus();
				}
				// setText runs before the old watcher is removed, so that watcher fires once and
				// writes the same name back.
				holder.editText.setText(scheduleName);
				holder.editText.setHint(getString(R.string.hint_schedule_name));
				
				holder.editText.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						focusedItem = 0;
						return false;
					}
				});
				// The watcher is swapped on every bind so that each box keeps one watcher, which
				// writes its text into scheduleName.
				holder.editText.removeTextChangedListener(holder.watcher);
				holder.watcher = new TextWatcher() {

					@Override
					public void afterTextChanged(Editable s) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
						// "" + s copies the current text into a String on every keystroke.
						scheduleName = "" + s;
					}
				};
				holder.editText.addTextChangedListener(holder.watcher);
				
				return scheduleItem;
			}
			
			if (type == 1) {  //note box
				EditBoxHolder holder;
				View scheduleItem = convertView;
				
				if (convertView == null) {
					holder = new EditBoxHolder();
					scheduleItem = inflater.inflate(R.layout.schedule_item_editbox, null);
					
					LinearLayout separator = (LinearLayout)(scheduleItem.findViewById(R.id.linear_space_separator));
					separator.setVisibility(View.VISIBLE);
					
					holder.editText = (EditText) (scheduleItem.findViewById(R.id.edit_box_text));
					holder.editText.setTag(holder);
					scheduleItem.setTag(holder);
				} else {
					holder = (EditBoxHolder) scheduleItem.getTag();
				}
				
				holder.editText.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						focusedItem = 1;
						return false;
					}
				});
				// Here too the previous watcher is still attached, so it writes the same note back
				// once.
				holder.editText.setText(scheduleNote);
				holder.editText.setHint(getString(R.string.hint_schedule_note));
				
				holder.editText.removeTextChangedListener(holder.watcher);
				holder.watcher = new TextWatcher() {

					@Override
					public void afterTextChanged(Editable arg0) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}
					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
						scheduleNote = "" + s;
					}
				};
				holder.editText.addTextChangedListener(holder.watcher);
								
				return scheduleItem;
			}
				
			if (type == 2) {    //frequency separator
				View separatorItem = convertView;
				if (convertView == null) {
					separatorItem = inflater.inflate(R.layout.item_backup_frequency_hip, null);
				}
				// All three label rows inflate the same layout and differ only in this text.
				TextView labelText = (TextView)(separatorItem.findViewById(R.id.seperator_name));
				labelText.setText(getString(R.string.label_text_schedule_backup_frequency));
				return separatorItem;
			}
			
			if (type == 4) {    //time separator
				View separatorItem = convertView;
				if (convertView == null) {
					separatorItem = inflater.inflate(R.layout.item_backup_frequency_hip, null);
				}
				TextView labelText = (TextView)(separatorItem.findViewById(R.id.seperator_name));
				labelText.setText(getString(R.string.label_text_schedule_backup_time));
				return separatorItem;
			}
			
			if (type == 6) {    //options separator
				View optionsItem = convertView;
				if (convertView == null) {
					optionsItem = inflater.inflate(R.layout.item_backup_frequency_hip, null);
				}
				TextView labelText = (TextView)(optionsItem.findViewById(R.id.seperator_name));
				labelText.setText(getString(R.string.label_text_option));
				return optionsItem;
			}
			
			if (type == 3) {    //radiobutton group
				View radioItem = convertView;
				// The radios and their listeners are set only on first inflation. A recycled row 3
				// keeps its buttons, which already reflect frequency.
				if (convertView == null) {
					radioItem = inflater.inflate(R.layout.schedule_item_radiogroup, null);
					// Kept in a field because saveSchedule reads it to tell daily from weekly. It is
					// only assigned when row 3 is first inflated.
					everyDayRadio = (RadioButton)(radioItem.findViewById(R.id.radio_schedule_every_day));
					final RadioButton everyWeekRadio = (RadioButton)(radioItem.findViewById(R.id.radio_schedule_every_week));
					
					if (frequency == Frequency.Frequency_Every_Day) {
						everyDayRadio.setChecked(true);
						everyWeekRadio.setChecked(false);
					} else if (frequency == Frequency.Frequency_Every_Week) {
						everyDayRadio.setChecked(false);
						everyWeekRadio.setChecked(true);
					}
					
					// The two checked-change listeners keep frequency in step with the checked
					// radio. Unchecking does nothing, because checking the other button sets the
					// value.
					everyDayRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							if (isChecked) {
								frequency = Frequency.Frequency_Every_Day;
							}
						}
					});
					
					everyWeekRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							if (isChecked) {
								frequency = Frequency.Frequency_Every_Week;
							}
						}
					});
					
					// A click on the weekly radio opens the choice dialog even when that radio is
					// already checked.
					everyWeekRadio.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
						    AlertDialog.Builder builder = new AlertDialog.Builder(FragmentScheduledOption.this.getActivity());
							// Preselects scheduleInfo.state. The pick goes into scheduleInfo.state,
							// which sets the first run's weekday, and selectedChoice, which saveSchedule copies.
							builder.setSingleChoiceItems(R.array.hobby, scheduleInfo.state,
									new DialogInterface.OnClickListener() {
								    	@Override
									    public void onClick(DialogInterface dialog, int which) {
									    	selectedChoice = scheduleInfo.state = which;	
									     }
								    }
								   );
							 builder.setPositiveButton(" 确 定 ", 
									 new android.content.DialogInterface.OnClickListener() {
										// The positive button only closes the dialog; the choice
										// was already stored when it was clicked.
										@Override
										public void onClick(DialogInterface dialog,  int which) {				        
										}
									 });		
							 builder.create();
							 builder.show();
						}
					});
				}
				return radioItem;
			}
			
			if (type == 5) {   //time setting view
				View timeSettingItem = convertView;
				if (convertView == null) {
					// The button's listener is set only on first inflation, while the time text
					// below is refreshed on every bind.
					timeSettingItem = inflater.inflate(R.layout.schedule_item_backup_time, null);
					
					Button button = (Button)(timeSettingItem.findViewById(R.id.button_change));
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							TimePickerFragment newFragment = new TimePickerFragment();
							newFragment.setTimeSetListener(FragmentScheduledOption.this);
							newFragment.show(getActivity().getSupportFragmentManager(), "timePicker");
						}
					});
				}
				TextView textTime = (TextView)(timeSettingItem.findViewById(R.id.textview_backup_time));
				// Formats time as hour:minute in the device time zone and pads only the minutes: 9
				// h 5 min shows 9:05, and 14 h 30 min shows 14:30.
				Time t = new Time(Time.getCurrentTimezone());
				t.set(time);
				if (t.minute < 10) {
					textTime.setText("" + t.hour + ":" + "0" + t.minute);
				} else {
					textTime.setText("" + t.hour + ":" + t.minute);
				}
				return timeSettingItem;
			}
			
			if (type == 7) {  //option
				View checkBoxItem = convertView;
				if (convertView == null) {
					checkBoxItem = inflater.inflate(R.layout.schedule_item_checkbox_backup_option, null);
				}
				
				// Rows 7 to 14 map to options[0] to options[7]; for example row 11 shows audio at
				// index 4.
				final int index = position - 7;
				
				ImageView image = (ImageView)checkBoxItem.findViewById(R.id.image_option);
				image.setImageResource(options[index].iconRes);
				
				TextView titleText = (TextView)(checkBoxItem.findViewById(R.id.checkbox_item_name));
				titleText.setText(options[index].title);
				
				TextView extraText = (TextView)(checkBoxItem.findViewById(R.id.extraText));
				extraText.setText(options[index].description);
				
				CheckBox checkBox = (CheckBox)(checkBoxItem.findViewById(R.id.check_box_id));
				// clear the listener first so that recycled views don't overwrite the previous option's state
				checkBox.setOnCheckedChangeListener(null);
				checkBox.setChecked(options[index].checked);
				// index is final for each bind, so a toggle always writes to the option that this
				// row currently shows.
				checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						options[index].checked = isChecked;
					}
				});
				
				return checkBoxItem;
			}
			
			return null;
		}
	};
	
	/**
	 * The integer values 1 (daily) and 2 (weekly) are what onSaveInstanceState stores and onCreate
	 * compares.
	 */
	enum Frequency {
		Frequency_Every_Day(1),
		Frequency_Every_Week(2),
		;

		private final int value;

		Frequency(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * Ignores picks that arrive after the fragment's view is gone. Only hour and minute are
	 * overwritten, so the seconds stay those of the moment of picking. notifyDataSetChanged then
	 * redraws row 5 with the new time.
	 */
	@Override
	public void onTimeSet(TimePicker view, int hour, int minute) {
		if (getView() == null) {
			return;
		}
		System.out.println(time);
		// Today with the picked hour and minute; a weekly schedule moves to its weekday when saved.
		Time schedule = new Time(Time.getCurrentTimezone());
		schedule.setToNow();
		schedule.minute = minute;
		schedule.hour = hour;
		time = schedule.toMillis(false);
		
		ScheduleAdapter adapter = (ScheduleAdapter) getListAdapter();
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Checks, in order, for a non-empty name, at least one checked option and no existing schedule
	 * with the same name; each failure shows a toast and returns with nothing changed. On success
	 * the schedule is saved and added through ScheduleManager and the backup service is started
	 * with the same data. Finally the add text is hidden and the fragment leaves the back stack.
	 */
	void saveSchedule() {
		if (scheduleName == null || scheduleName.length() < 1) {
			Toast.makeText(AppGlobals.appContext, "schedule name is empty", Toast.LENGTH_SHORT).show();
			return;
		}
		
		int optionMask = buildOptionMask();
		if (optionMask == 0) {
			Toast.makeText(AppGlobals.appContext, "No option is checked", Toast.LENGTH_SHORT).show();
			return;
		}
		
		ScheduleManager scheduleManager = ScheduleManager.getInstance();
		boolean hasSameNameSchedule = scheduleManager.hasSchedule(scheduleName);
		if (hasSameNameSchedule) {
			Toast.makeText(AppGlobals.appContext, "same name schedule exist", Toast.LENGTH_SHORT).show();
			return;
		}
		
		ScheduleManager.Schedule schedule = new ScheduleManager.Schedule();
		schedule.name = scheduleName;
		schedule.note = scheduleNote;
		schedule.option = optionMask;
		// selectedChoice is still 0 when the weekly dialog was never used.
		schedule.state = selectedChoice;
		if (frequency == Frequency.Frequency_Every_Day) {
			schedule.period = 86400000L;   // one day
		} else if (frequency == Frequency.Frequency_Every_Week) {
			schedule.period = 604800000L;  // one week
		} else {
			Assert.assertTrue(false);
		}
		// The weekly offset depends on the radio itself, not on frequency; the radio listeners
		// keep the two in step.
		if (everyDayRadio.isChecked() == false) {
			
			Calendar c = Calendar.getInstance();   
			// Calendar counts Sunday as 1, so this gives 0 for Sunday up to 6 for Saturday.
			int dayofweek = c.get(Calendar.DAY_OF_WEEK)-1;
			System.out.println(dayofweek);
			System.out.println("dayofweek" + scheduleInfo.state + "" + 1);
			// The offset is always 1 to 7 days, and a target equal to today moves a full week
			// ahead. Example: state 2 gives target 3. On Thursday (4) that is 3 - 4 + 7 = 6
			// days. At most 7 days, the int product (604,800,000) fits without overflow.
			if (scheduleInfo.state+1 > dayofweek) {
				time += (scheduleInfo.state+1 -dayofweek)*24*60*60*1000;
			} else {
				time += (scheduleInfo.state+1 -dayofweek + 7)*24*60*60*1000;
			}
		}
		
		// For a daily schedule this is the picked time today, or time's initial value if no time
		// was picked.
		schedule.firstExecute = time;
		
		Time currentTime = new Time(Time.getCurrentTimezone());
		currentTime.setToNow();
		// setupTime records the moment the schedule was created.
		schedule.setupTime = currentTime.toMillis(false);

		scheduleManager.saveSchedule(schedule);
		
		scheduleManager.addSchedule(schedule);
		
		Context context = getActivity().getApplication();
		// The extras carry the mask, action string, name, first run time, period and note,
		// matching the saved schedule.
		Intent svcIntent = new Intent();
		svcIntent.setClass(context, LocalBackupService.class);
		
		svcIntent.putExtra("backupOption", optionMask);
		svcIntent.putExtra("action", "com.galvador.syncdroid.scheduledBackup");
        svcIntent.putExtra("scheduleName", schedule.name);
        svcIntent.putExtra("scheduledFirstExecuteTime", schedule.firstExecute);
        svcIntent.putExtra("scheduledPeriod", schedule.period);
        svcIntent.putExtra("backupNote", scheduleNote);
        
        getActivity().startService(svcIntent);
		// Hides the activity's add text, which this fragment made visible in onCreate.
		optionText.setVisibility(TextView.INVISIBLE);
		FragmentManager fm = getActivity().getSupportFragmentManager();
		fm.popBackStack();
	}
	
}
