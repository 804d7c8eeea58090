/*
 * Copies one PDF asset, named by the string resource R.string.Pdf26702_pdf, into the app's private
 * files directory and asks another app to show it. runIntent runs the steps in order: it makes the
 * Pdf26702 folder, copies the asset, wraps the copy in a FileProvider content URI, then queries
 * for a PDF viewer. A viewer that is found gets launched with a read grant. Otherwise, or if that
 * launch fails, openUsingAdobe targets one fixed reader package and, failing that, offers a store
 * page.
 */
package com.mivorio.dev455241.app414934;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class Pdf26702 {
    /**
     * Tolerates null so the finally block of createProviderFile can pass streams that never
     * opened; a failed close is printed, not rethrown.
     */
    private void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true if the Pdf26702 folder under the files directory already exists or mkdirs
     * creates it; runIntent stops on false.
     */
    private boolean createActivityFolder(Context context) {
        File file = new File(context.getFilesDir() + File.separator + "Pdf26702");
        if (file.exists()) {
            return true;
        }
        return file.mkdirs();
    }

    /**
     * Copies asset src into dst; any IOException from opening, reading or writing is printed and
     * becomes false, which makes runIntent stop before a URI is built.
     */
    private boolean createProviderFile(Context context, String src, File dst) {
        if (dst.exists()) {
            dst.delete();
        }
        InputStream is = null;
        OutputStream os = null;

        try {
            is = context.getAssets().open(src);
            os = new FileOutputStream(dst);

            byte[] buf = new byte[1024];
            int bytesRead;

            // read returns -1 at end of stream, ending the loop, and each pass writes only
            // bytesRead bytes: a 2500-byte asset read in full chunks becomes writes of 1024, 1024
            // and 452.
            while ((bytesRead = is.read(buf)) > 0) {
                os.write(buf, 0, bytesRead);
            }

            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            close(is);
            close(os);
        }
    }

    private Intent getBasePDFIntent(Uri uri) {
        Intent target = new Intent(Intent.ACTION_VIEW);
        target.setDataAndType(uri, "application/pdf");
        // Implicit intents reach only activities that declare CATEGORY_DEFAULT, so the viewer
        // query and the launches match the same set.
        target.addCategory(Intent.CATEGORY_DEFAULT);
        return target;
    }

    /**
     * Same as getBasePDFIntent plus a read grant, so the viewer that opens can read the
     * FileProvider URI, which other apps cannot read without one.
     */
    private Intent getDataAndTypePDFIntent(Uri uri) {
        Intent target = new Intent(Intent.ACTION_VIEW);
        target.setDataAndType(uri, "application/pdf");
        target.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        target.addCategory(Intent.CATEGORY_DEFAULT);
        return target;
    }

    /**
     * True only with a non-null context and a non-null, non-empty list of activities accepting the
     * VIEW intent for this URI.
     */
    boolean isPDFReaderInstalled(Context context, Uri uri) {
        if (context != null) {
            Intent target = getBasePDFIntent(uri);

            List<ResolveInfo> resInfos = context.getPackageManager().queryIntentActivities(target, PackageManager.MATCH_DEFAULT_ONLY);
            if ((resInfos != null) && (!resInfos.isEmpty())) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    void openUsingAdobe(final Context context, Uri uri) {
        if (context == null && uri == null) {
            return;
        }

        Intent target = getBasePDFIntent(uri);
        // The FileProvider URI is private to this app; the named reader may read it for this intent.
        target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Limits resolution to that one package, so if it is not installed startActivity throws
        // ActivityNotFoundException instead of picking another viewer.
        target.setPackage("com.adobe.reader");
        try {
            context.startActivity(target);
        }
        catch (ActivityNotFoundException e) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                builder.setTitle("Adobe Reader")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            // The default store URI and its web fallback are replaced when
                            // IntentHelper.isAmazon, or else isSamsung, returns true; the first
                            // true check wins and openMarket receives both URLs.
                            public final void onClick(DialogInterface dialog, int which) {
                                String url = "market://details?id=com.adobe.reader";
                                String url2 = "https://play.google.com/store/apps/details?id=com.adobe.reader";

                                if (IntentHelper.isAmazon()) {
                                    url = "amzn://apps/android?p=com.adobe.reader";
                                    url2 = "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader";
                                } else if (IntentHelper.isSamsung()) {
                                    url = IntentHelper.getSamsungAppsUrl("com.adobe.reader");
                                    url2 = "http://www.samsungapps.com/topApps/search.as?q=PDF";
                                }

                                IntentHelper.openMarket(context, url, url2);
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                // Cancel dialog
                                dialog.cancel();
                            }
                        });

                builder.create().show();
            }
            catch (ActivityNotFoundException e1) {
                Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
            }
        }
        // result is not used
        uri.toString();
    }

    /**
     * Launches any resolving viewer with read access; if no activity accepts the intent, falls
     * back to openUsingAdobe with the same URI.
     */
    void openUsingGenericViewer(Context context, Uri uri) {
        if (context == null && uri == null) {
            return;
        }

        Intent target = getDataAndTypePDFIntent(uri);

        try {
            context.startActivity(target);
        }
        catch (ActivityNotFoundException e) {
            openUsingAdobe(context, uri);
        }
    }

    public void runIntent(Context context) {
        String pdfAssetName = context.getApplicationContext().getResources().getString(R.string.Pdf26702_pdf);
        // An empty asset name means there is nothing to open, so nothing is created or copied.
        if ("".equals(pdfAssetName)) {
            return;
        }

        if (createActivityFolder(context) == false) {
            return;
        }

        // The copy sits directly in the files directory under the asset's own name, so each run
        // overwrites the previous copy.
        File pdfFile = new File (context.getFilesDir(), pdfAssetName);

        if (createProviderFile(context, pdfAssetName, pdfFile) == false) {
            return;
        }

        // The authority must match a FileProvider declared for this app; getUriForFile throws
        // IllegalArgumentException if pdfFile lies outside that provider's configured paths.
        Uri pdfResourceUri = FileProvider.getUriForFile(context, "com.mivorio.dev455241.app414934", pdfFile);

        // With no viewer found, openUsingAdobe goes straight to the fixed reader package or the
        // store dialog.
        if (isPDFReaderInstalled(context, pdfResourceUri)) {
            // generic
            openUsingGenericViewer(context, pdfResourceUri);
        } else {
            // no pdf viewer found
            openUsingAdobe(context, pdfResourceUri); 
        }
    } 
}
