/*
 * Routes an incoming intent by reading tab-separated rules from a file on external storage and
 * testing each rule's regex against the intent's data string. The first matching rule whose target
 * starts wins. If no rule launches anything, every other activity that can handle the intent is
 * listed as skeleton rule lines and copied to the clipboard. The activity then always finishes, so
 * it shows no screen of its own.
 */
package cx.fam.lukewarm.android.advancedintentfilter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdvancedIntentFilterActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		boolean success = false;
		
		Intent org_intent = getIntent();
		String url = org_intent.getDataString();
		
		String line = "";
		// Try-with-resources closes the reader; an IOException such as a missing file shows a
		// toast and falls through to the skeleton path.
		try (BufferedReader fin = new BufferedReader(new FileReader(new File("/mnt/sdcard/AdvancedIntentFilter.tsv")))) {
			while(fin.ready()){
				line = fin.readLine();
				// Columns: label, package, class, URI pattern, optional replacement
				Pattern tsvpattern = Pattern.compile("^(.*?)\t(.*?)\t(.*?)\t(.*?)(?:\t(.*?)|)[\r\n]*$");
				Matcher m = tsvpattern.matcher(line);
				// Lines with fewer than three tabs fail the match and are skipped.
				if(m.find() && m.group(4)!=null){
					Pattern p = Pattern.compile( m.group(4), Pattern.CASE_INSENSITIVE);					
					Matcher m2 = p.matcher(url);
					// Matching is case-insensitive and partial, so the pattern may match anywhere
					// in the URL.
					if(m2.find()){
						Intent new_intent = new Intent(org_intent.getAction());
						if(m.group(5)!=null && m.group(5).length()>0){							
							new_intent.setData(Uri.parse(m2.replaceAll(m.group(5))));
						}else{
							new_intent.setData(Uri.parse(url));							
						}							
						// An empty package column opens a chooser titled with the label, keeping
						// the original MIME type.
						if(m.group(2)!=null && m.group(2).length()>0){
							new_intent.setClassName(m.group(2), m.group(3));
						}else{
							Intent target_intent = new Intent(org_intent.getAction());
							target_intent.setDataAndType(new_intent.getData(), org_intent.getType());
							
							new_intent = Intent.createChooser(target_intent, m.group(1));			
						}							
						// If the target is absent, the exception is swallowed and the loop tries
						// the next rule.
						try {
							startActivity(new_intent);
							success = true;
							break;
						} catch (ActivityNotFoundException e) {					
						}
					}
				}
			}
		} catch (IOException e) {
			//Display an error toast.
			Toast.makeText(this, "Failed to read /mnt/sdcard/AdvancedIntentFilter.tsv", Toast.LENGTH_SHORT).show();
		}
		
		if(!success) {
			String skeltsv = "";
			// Clearing the component lets the query return every handler rather than one explicit
			// target.
			org_intent.setComponent(null);
			PackageManager pm = getPackageManager();
			List<ResolveInfo> list = pm.queryIntentActivities(org_intent, 0);
			for(ResolveInfo info : list ) {
				String label = info.activityInfo.loadLabel(pm).toString();
				if(!label.equals("AdvancedIntentFilter") && !label.equals("Intent Intercept")){
					// The URL is used verbatim as the pattern, and the replacement column is left
					// empty.
					skeltsv += label + "\t" + info.activityInfo.applicationInfo.packageName + "\t" + info.activityInfo.name + "\t" + url + "\t" + "\n";
				}
			}
			ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			clipboard.setText(skeltsv);
			Toast.makeText(this, "No rule matched.\nSkeleton rule was copied to clipbard.\nPaste this to /mnt/sdcard/AdvancedIntentFilter.tsv and edit URI pattern.", Toast.LENGTH_LONG).show();
		}
		finish();
	}
}
