/*
 * Shows two choices for moving data to another device, one for receiving and one for sending. Each
 * tapped entry starts its own activity, CloneClientActivity or CloneHostActivity, with a plain
 * explicit intent. Nothing is passed between the two.
 */
package com.galvador.syncdroid;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrorex.fileexplorer.widget.CloneClientActivity;
import com.calrorex.fileexplorer.widget.CloneHostActivity;

public class FragmentExchangeAssist extends Fragment {
    public static String className = FragmentExchangeAssist.class.getName();
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_exchang_assist, null);
        // The title view is looked up in the host activity, not in the inflated layout, so the
        // host layout must contain optiontext. The text is set but then hidden.
        TextView titleText = (TextView) getActivity().findViewById(R.id.optiontext);
        titleText.setText(getString(R.string.menu_backup_to));
        titleText.setVisibility(View.INVISIBLE);
        // The receiver entry opens the client side and the sender entry opens the host side.
        LinearLayout ll = (LinearLayout) view.findViewById(R.id.btn_exchange_receiver);
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), CloneClientActivity.class);
                startActivity(intent);
            }
        });
        ll = (LinearLayout) view.findViewById(R.id.btn_exchange_sender);
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), CloneHostActivity.class);
                startActivity(intent);
            }
        });
        return view;
    }
}
