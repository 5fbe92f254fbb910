/*
 * Static helpers shared by the demo: checking whether Bluetooth is on, showing a dialog with a
 * pre-filled text field that hands the entered text to a listener, and appending time-stamped
 * lines to a log file on external storage.
 */
package com.example.spatel.bscannerdemowithaar.utils;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.example.spatel.bscannerdemowithaar.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

public class Utils {

    /**
     * Called only when OK is pressed; Cancel gives no callback.
     */
    public interface DialogWithEditTextListener{
        public void onOkButtonClick(String text);
    }

    /**
     * Returns false when the system has no Bluetooth service, no adapter, or the adapter is turned
     * off.
     */
    public static boolean isBluetoothEnable(Context context) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null && bluetoothManager.getAdapter() != null && bluetoothManager.getAdapter().isEnabled()) {
                return true;
        }
        return false;
    }

    /**
     * The listener may be null; OK then only dismisses the dialog. The text field sits inside a
     * LinearLayout so the dialog's side padding can be applied around it.
     */
    public static void displayAlertDialogWithEdittext(Context context, String message, String title, String text, final DialogWithEditTextListener dialogWithEditTextListener){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LinearLayout container = new LinearLayout(context);
        container.setPadding((int) context.getResources().getDimension(R.dimen.size_10), 0, (int) context.getResources().getDimension(R.dimen.size_10), 0);
        final EditText edittext = new EditText(context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        edittext.setLayoutParams(lp);
        edittext.setPadding((int) context.getResources().getDimension(R.dimen.size_5),
                0,
                (int) context.getResources().getDimension(R.dimen.size_5),
                (int) context.getResources().getDimension(R.dimen.size_5));
        container.addView(edittext);
        edittext.setText(text);
        builder.setMessage(message);
        builder.setTitle(title);
        builder.setView(container);

        builder.setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if(dialogWithEditTextListener != null) {
                    // The dialog is dismissed before the callback runs. If getText() is null, the
                    // listener receives null instead of an empty string.
                    dialogWithEditTextListener.onOkButtonClick(edittext.getText() != null ? edittext.getText().toString() : null);
                }
            }
        });
        builder.setNegativeButton(context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private static String getDate() {
        // Formatted with the default locale's date-time style at the moment of the call.
        return DateFormat.getDateTimeInstance().format(new Date());
    }

    /**
     * Each call opens the file in append mode, writes one line of the form "<date> <data>", and
     * closes it again. The data also goes to Logcat first, so it is still recorded there if the
     * file write fails. An IOException is printed and swallowed, so callers never see a failure.
     */
    public static void addToFile(String data){
        Log.i(Utils.class.getSimpleName(), "data: " + data);

        File externalStoragePath = Environment.getExternalStorageDirectory();
        BufferedWriter bufferedWriter = null;
        FileWriter fileWriter = null;
        try {

            File file = new File(externalStoragePath, "SDKSampleLogs.txt");
            if (!file.exists()) {
                // The boolean result is ignored; a failure to create the file shows up as an
                // IOException when the FileWriter opens.
                file.createNewFile();
            }
            fileWriter = new FileWriter(file.getAbsoluteFile(), true);
            bufferedWriter = new BufferedWriter(fileWriter);
            bufferedWriter.write(getDate() + " " + data);
            bufferedWriter.write("\n");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // Closing the BufferedWriter flushes the line and also closes the FileWriter it
                // wraps. Closing the FileWriter a second time then has no further effect.
                if (bufferedWriter != null)
                    bufferedWriter.close();

                if (fileWriter != null)
                    fileWriter.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
}
