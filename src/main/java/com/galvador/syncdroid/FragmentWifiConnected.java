/*
 * Shows the phone's Wi-Fi IPv4 address as eight uppercase hex digits and offers a disconnect
 * button. Both the button and a Wi-Fi-disabled event call stopTcpServer, which broadcasts the stop
 * action and finishes the activity. EventBus delivers NetworkStateEvent to this fragment from
 * onCreate until onDestroy. A broadcast receiver for Wi-Fi network and state changes is registered
 * in onResume and unregistered in onPause.
 */
package com.galvador.syncdroid;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

public class FragmentWifiConnected extends Fragment {

	public static final String TAG = FragmentWifiConnected.class.getSimpleName();
	TextView mIpTextView;
	Button mDisconnectButton;
	ButtonClickListener buttonClickListener = new ButtonClickListener();
	NetworkStateReceiver mNetworkStateReceiver;

	public FragmentWifiConnected() {

	}

	/**
	 * Left-pads a one-character hex string to two characters, for example 10 becomes "a" and then
	 * "0a"; longer strings are returned unchanged.
	 */
	public String formatIp(String s){
		if(s.length()<2){
			s="0"+s;
		}
		return s;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// These views are looked up in the activity after it is created, so the activity's view
		// tree must contain these ids.
		mIpTextView= (TextView) getActivity().findViewById(R.id.ip_adress_text);

		mIpTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //Add the Underline
		mDisconnectButton = (Button) getActivity().findViewById(R.id.disconnect_wifi);
		mDisconnectButton.setOnClickListener(buttonClickListener);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Paired with the unregister in onDestroy, so events arrive while the fragment exists,
		// even when it is paused.
		EventBus.getDefault().register(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		return inflater.inflate(R.layout.wifi_connection, container, false);
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * EventBus runs methods with this name on the main thread, so the toast and stopTcpServer are
	 * called there.
	 */
	public void onEventMainThread(NetworkStateEvent event) {
		if (!event.isEnabled()) {
			Toast.makeText(getActivity(), getActivity().getString(R.string.need_enable_wifi_title), Toast.LENGTH_LONG)
					.show();
			stopTcpServer();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The catch covers pauses where no receiver was registered, for example when onResume
		// returned early because no IP was available.
		try {
			getActivity().unregisterReceiver(mNetworkStateReceiver);
		} catch (Exception e) {
			// failed to unregister receiver
		}
	}


	@Override
	public void onResume() {
		super.onResume();
		String localIpSplit =AppGlobals.getWifiIpAddress();
		// The early return also skips registering the network receiver.
		if (localIpSplit == null) {
			mIpTextView.setText(R.string.cannot_get_ip);
			return;
		}

		String localIp = "IpAdress of the phone :"+localIpSplit;
		String[] splits = localIpSplit.split("\\.");
		String ipHexStrArg0 = formatIp(Integer.toHexString(Integer.parseInt(splits[0]))).toUpperCase();
		String ipHexStrArg1 = formatIp(Integer.toHexString(Integer.parseInt(splits[1]))).toUpperCase();
		String ipHexStrArg2 = formatIp(Integer.toHexString(Integer.parseInt(splits[2]))).toUpperCase();
		String ipHexStrArg3 = formatIp(Integer.toHexString(Integer.parseInt(splits[3]))).toUpperCase();

		mIpTextView.setText(ipHexStrArg0+ipHexStrArg1+ipHexStrArg2+ipHexStrArg3);

		// A new receiver is created on every resume; onPause unregisters the one from the latest
		// resume.
		mNetworkStateReceiver = new NetworkStateReceiver();
		IntentFilter networkStateIntentFilter = new IntentFilter();
		networkStateIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		networkStateIntentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

		getActivity().registerReceiver(mNetworkStateReceiver, networkStateIntentFilter);
	}

	public class ButtonClickListener implements View.OnClickListener {
		public ButtonClickListener() {

		}

		@Override
		public void onClick(View v) {
			if (v == mDisconnectButton) {
				stopTcpServer();
			}

		}

	}

	/**
	 * The stop is sent as an app-wide broadcast with ServiceBroadcastReceiver.actionStop, and the
	 * hosting activity is closed right after.
	 */
	public void stopTcpServer() {
		Intent intent = new Intent(ServiceBroadcastReceiver.actionStop);
		getActivity().sendBroadcast(intent);
		getActivity().finish();
	}

}
