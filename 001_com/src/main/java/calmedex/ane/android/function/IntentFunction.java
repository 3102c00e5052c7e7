/*
 * Opens the system share chooser for a PNG image at the file path in args[0], passing the file URI
 * both as data and as EXTRA_STREAM. Nothing happens when the file does not exist; every exception
 * is swallowed and the result is always null.
 */
package calmedex.ane.android.function;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.io.File;

public class IntentFunction implements FREFunction {

	/* アプリ本体が呼び出す時の処理 */
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		try {
			String imgpath = args[0].getAsString();
			
			//Launch Image Share
			File file = new File( imgpath );
			if (file.exists() == true) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				intent.setDataAndType(Uri.fromFile(file), "image/png");
				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
				Intent chooseintent = Intent.createChooser(intent, "");
				Activity activity = context.getActivity();
		
				activity.startActivity(chooseintent);
			}

		} catch (Exception e) {

		}
		return null;
	}
}
