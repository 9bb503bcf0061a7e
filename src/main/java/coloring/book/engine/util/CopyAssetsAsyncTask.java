/*
 * Walks the asset tree depth first from sd. A name whose listing has children is treated as a
 * folder and entered. Any other name is copied to the same relative path under the target root,
 * and missing parent folders are created first. The first I/O error stops the walk, and files
 * already copied stay in place.
 */
package coloring.book.engine.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the bundled assets under sd/ to {external files dir}/assets/sd/..., where the sticker
 * service reads them. The result is true when everything was copied, false on an I/O error.
 */
public class CopyAssetsAsyncTask extends AsyncTask<Void, Void, Boolean> {
    private final Context context;

    public CopyAssetsAsyncTask(Context context) {
        this.context = context;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            copyFolder(context.getAssets(), "sd", new File(context.getExternalFilesDir(null), "assets"));
            return true;
        } catch (IOException e) {
            Log.e("AssetsUtils", "copy failed", e);
            return false;
        }
    }

    private static void copyFolder(AssetManager assets, String path, File root) throws IOException {
        String[] names = assets.list(path);
        for (String name : names) {
            String child = path + "/" + name;
            String[] grandChildren = assets.list(child);
            // A file and an empty folder both list no children, so both take the copy branch.
            if (grandChildren != null && grandChildren.length > 0) {
                copyFolder(assets, child, root);
            } else {
                // The target keeps the asset's path, so sd/a/b.png goes to {root}/sd/a/b.png.
                File target = new File(root, child);
                File parent = target.getParentFile();
                // mkdirs returning false counts as an error only when the folder does not already
                // exist, which isDirectory checks first.
                if (!parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("cannot create " + parent);
                }
                InputStream in = assets.open(child);
                // The nested finally blocks close the output and then the input even when copying
                // throws. A file already at the target is overwritten.
                try {
                    OutputStream out = new FileOutputStream(target);
                    try {
                        AssetsUtils.copyFileWithoutSecurity(in, out);
                    } finally {
                        out.close();
                    }
                } finally {
                    in.close();
                }
            }
        }
    }
}
