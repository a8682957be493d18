/*
 * Shows a confirmation dialog whose message, title, image and button labels come from the fragment
 * arguments read in onCreate and are then applied to the inflated layout in onCreateView.
 * Subclasses supply onConfirmed and onCancelled. The confirm button, the cancel button and a
 * system cancel (back press or outside touch, via onCancel) each close the dialog and call one of
 * those two callbacks.
 */
package com.calrorex.fileexplorer.widget;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvador.syncdroid.R;

public abstract class ConfirmDialogFragment extends DialogFragment {

    private String message;
    private String title;
    private String checkInfo;
    private TextView contentView;
    private View checkBox;
    /**
     * Toggled by the check row's click and mirrored onto the checkbox's selected state;
     * onCreateDialog reads it when the dialog is built.
     */
    private Boolean checked = false;
    /**
     * Zero means no image; getInt returns 0 when the "image" key is absent, which hides the image
     * view.
     */
    private int imageResId = 0;
    /**
     * When null, the layout's default button labels stay and any cancel label is ignored.
     */
    private String confirmText = null;
    private String cancelText = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 从Bundle中获取参数
        Bundle bundle = this.getArguments();
        // Without arguments every field keeps its default and the translucent no-title style is
        // not applied.
        if (bundle != null) {
            message = bundle.getString("msg");
            title = bundle.getString("title");
            imageResId = bundle.getInt("image");
            confirmText = bundle.getString("btn1");
            cancelText = bundle.getString("btn2");
            setStyle(STYLE_NO_TITLE, android.R.style.Theme_Translucent);

        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The fullscreen and keep-screen-on flags are added only if checked is already true when
        // the dialog is created.
        if (checked) {
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            params.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            dialog.getWindow().setAttributes(params);
        }

        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Back press or outside touch arrive here; dismiss() from the buttons does not call
        // onCancel, so onCancelled runs once per path.
        super.onCancel(dialog);
        onCancelled();
    }

    abstract public void onCancelled();

    abstract public void onConfirmed();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // 为Fragment加载布局
        View view = inflater.inflate(R.layout.clone_dialog_confirm, container, false);
        contentView = (TextView) view.findViewById(R.id.content);
        contentView.setText(message);
        TextView titleText = (TextView) view.findViewById(R.id.title_text);
        ImageView imageView = (ImageView) view.findViewById(R.id.image);
        
        TextView okBtn = (TextView) view.findViewById(R.id.quit_ok);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Dismissing first closes the dialog before the subclass callback runs.
               dismiss();
               onConfirmed();
            }
        });
        TextView cancelBtn = (TextView) view.findViewById(R.id.quit_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                onCancelled();
            }
        });
        View checklayout = view.findViewById(R.id.check);
        // The check row starts hidden; its click listener still flips checked and the checkbox's
        // selected state.
        checklayout.setVisibility(View.GONE);
        TextView textView = (TextView) view.findViewById(R.id.checkinfo);
        checkBox = checklayout.findViewById(R.id.checkbox);
        checklayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checked = !checked;
                checkBox.setSelected(checked);
            }
        });
        if (title != null) {
            titleText.setText(title);
        } else {
            titleText.setVisibility(View.GONE);
        }
        if (imageResId == 0) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setBackgroundResource(imageResId);
            imageView.setVisibility(View.VISIBLE);
        }
        if (checkInfo != null) {
            textView.setText(checkInfo);
        }
        // Example: btn1="OK" and btn2=null give a single OK button with the one-button background
        // and a hidden cancel button; btn1=null keeps both default buttons even if btn2 is set.
        if (confirmText != null) {
            okBtn.setText(confirmText);
            okBtn.setBackgroundResource(R.drawable.anyshare_dialog_common_one_bg);
            if (cancelText != null) {
                cancelBtn.setText(cancelText);
            } else {
                cancelBtn.setVisibility(View.GONE);
            }
        }

        return view;

    }

}
