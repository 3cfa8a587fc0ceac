/*
 * Shows a dialog for choosing a file to open or a file name to save, and hands the chosen absolute
 * path to a PickFile callback. The constructor builds the view, picks a start directory and fills
 * m_entries. DirAdapter draws that shared list, and onItemClick changes m_currentDir, refills
 * m_entries and sets a new adapter. Saving lists directories from the given path or external
 * storage, while opening on KitKat and later starts at storage roots taken from
 * getExternalFilesDirs, where a null m_currentDir means the roots view. The OK button checks the
 * typed name, adds ext_hint when saving and asks before overwriting.
 */
package com.evdara.vectrum.ua.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Environment;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdara.vectrum.ua.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@SuppressWarnings("deprecation")
public class DialogFilePicker implements AdapterView.OnItemClickListener,
        DialogInterface.OnClickListener {

   /**
    * Receives the absolute path of the chosen file; the OK button path calls it just before the
    * picker is dismissed.
    */
   public interface PickFile {
      void onPickFile(String choice);

   }

   private Context m_context;
   /**
    * Directory being listed; in open mode on KitKat and later, null means the list shows the
    * storage roots in extRoots.
    */
   private File m_currentDir;
   /**
    * Backing list of every DirAdapter; the listing methods clear and refill it in place, and an
    * entry named " .." stands for the parent directory.
    */
   private List<File> m_entries = new ArrayList<File>();
   private ListView m_list;
   private PickFile m_result = null;
   private AlertDialog m_alertDialog;
   /**
    * True for save mode: it selects the title, the toast text, the listing rules and whether an
    * existing file needs confirmation.
    */
   private boolean to_write;
   private EditText fnameText;
   private String ext_hint;
   private Button okBut, cancelBut;
   private View rootview;
   private TextView pickTitle;
   /**
    * Storage roots from getMedias; it stays null in save mode and before KitKat, so DirAdapter
    * shows plain names there.
    */
   private List<File> extRoots;

   public DialogFilePicker(Context context, PickFile result, String path,
                       boolean to_write, String ext_hint) {
      this.to_write = to_write;
      this.ext_hint = ext_hint;
      m_context = context;
      m_result = result;

      rootview = View.inflate(m_context, R.layout.dialog_file_picker, null);
      pickTitle = (TextView) rootview.findViewById(R.id.picksave_title);
      if (to_write) {
         pickTitle
                 .setText(m_context.getResources().getString(R.string.savefile_title));
      } else {
         pickTitle
                 .setText(m_context.getResources().getString(R.string.pickfile_title));
      }
      fnameText = (EditText) rootview.findViewById(R.id.fname_txt);
      // The filter field is initialised before the constructor body runs, so it is already set at
      // this point.
      fnameText.setFilters(new InputFilter[]{filter});
      fnameText.setText(m_context.getResources().getString(R.string.untitled_filename)
              + ext_hint);
      // Selects the first eight characters of the default name, so typing replaces them.
      fnameText.setSelection(0, 8);
      okBut = (Button) rootview.findViewById(R.id.ok_but);
      okBut.setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View v) {
            // Without a callback, OK does nothing and the picker stays open.
            if (m_result != null) {
               String fname = fnameText.getText().toString().trim();
               // An empty field, the bare extension or any name starting with the default name
               // counts as no name, and only a toast is shown; with ext_hint ".gpx", typing ".gpx"
               // is rejected this way.
               if (fname.isEmpty()
                       || fname.startsWith(m_context.getResources().getString(
                       R.string.untitled_filename))
                       || fname.equals(ext_hint)) {
                  if (to_write)
                     Toast.makeText(m_context, m_context.getResources().getString(R.string.file_give_name), Toast.LENGTH_SHORT).show();
                  else
                     Toast.makeText(
                             m_context,
                             m_context.getResources().getString(
                                     R.string.file_select_name),
                             Toast.LENGTH_SHORT).show();
               } else {
                  // The extension is added only when saving and only if it is missing: "trip" with
                  // ext_hint ".gpx" becomes "trip.gpx".
                  if (to_write && !fname.endsWith(ext_hint)) {
                     fname += ext_hint;
                  }
                  final File fullname = new File(m_currentDir, fname);
                  // An existing file is returned at once when opening, but saving over it first
                  // asks in a second, non-cancelable dialog.
                  if (fullname.exists()) {
                     if (to_write) {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(
                                m_context, R.style.CustomAppThemeDark);
                        builder.setMessage(R.string.file_exist_title);
                        builder.setNegativeButton(R.string.response_no,
                                new DialogInterface.OnClickListener() {

                                   @Override
                                   public void onClick(DialogInterface di, int id) {
                                      di.cancel();
                                   }

                                });
                        builder.setPositiveButton(R.string.response_yes,
                                new DialogInterface.OnClickListener() {

                                   @Override
                                   public void onClick(DialogInterface di, int id) {
                                      // Yes reports the path and then closes both the question and
                                      // the picker.
                                      m_result.onPickFile(fullname
                                              .getAbsolutePath());
                                      di.cancel();
                                      m_alertDialog.dismiss();
                                   }

                                });
                        builder.setCancelable(false);
                        builder.create();
                        builder.show();
                     } else {
                        m_result.onPickFile(fullname
                                .getAbsolutePath());
                        m_alertDialog.dismiss();
                     }
                  } else {
                     // A name that does not exist yet completes a save; when opening, the click
                     // has no effect.
                     if (to_write) {
                        m_result.onPickFile(fullname
                                .getAbsolutePath());
                        m_alertDialog.dismiss();
                     }
                  }
               }
            }
         }

      });
      cancelBut = (Button) rootview.findViewById(R.id.cancel_but);
      cancelBut.setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View v) {
            m_alertDialog.dismiss();
         }

      });
      m_list = (ListView) rootview.findViewById(R.id.dir_list);
      m_list.setOnItemClickListener(this);

      // Save mode, and open mode before KitKat, start at the given path or external storage and
      // use the permission-checked listing.
      if (to_write) {
         if (path != null) {
            m_currentDir = new File(path);
         } else {
            m_currentDir = Environment.getExternalStorageDirectory();
         }
         listDirsToWrite();
      } else {
         // Open mode on KitKat and later starts in the roots view, because m_currentDir is null.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            extRoots = getMedias();
            m_currentDir = null;
            listDirsToRead();
         } else {
            if (path != null) {
               m_currentDir = new File(path);
            } else {
               m_currentDir = Environment.getExternalStorageDirectory();
            }
            listDirsToWrite();
         }
      }
      // The adapter wraps m_entries itself, so it shows whatever the listing call above just put
      // there.
      DirAdapter dirAdapter = new DirAdapter(R.layout.row_file_chooser);
      m_list.setAdapter(dirAdapter);

      AlertDialog.Builder builder = new AlertDialog.Builder(context);

      builder.setView(rootview);
      // Back presses and taps outside do not close the picker; only Cancel or a successful pick
      // dismisses it.
      builder.setCancelable(false);
      m_alertDialog = builder.create();
      m_alertDialog.show();

   }

   /**
    * Turns each writable app-specific external directory into the root of its volume by cutting
    * the path before "/Android/data/": "/storage/emulated/0/Android/data/pkg/files" gives
    * "/storage/emulated/0". Null entries and paths without that segment are skipped.
    */
   private List<File> getMedias() {
      List<File> roots = new ArrayList<File>();
      File[] volumes = m_context.getExternalFilesDirs(null);
      for (int i = 0; i < volumes.length; i++) {
         File file = volumes[i];
         if (file != null && file.isDirectory() && file.canWrite()) {
            String path = file.getAbsolutePath();
            int endIndex = path.indexOf("/Android/data/");
            if (endIndex > 0) {
               String absolutePath = path.substring(0, endIndex);
               roots.add(new File(absolutePath));
            }
         }
      }
      return roots;
   }

   /**
    * Fills m_entries for open mode on KitKat and later. It falls back to the roots list when there
    * is no directory, when the directory cannot be read, or when the path ends in "/storage", so
    * moving up from a volume root returns to the roots. Otherwise it lists the directory, adds the
    * parent entry when a parent exists, and drops hidden files and unreadable subdirectories.
    */
   private void listDirsToRead() {
      m_entries.clear();
      if (m_currentDir == null || m_currentDir.isDirectory()
              && !m_currentDir.canRead()
              || m_currentDir.getAbsolutePath().endsWith("/storage")) {
         // Null marks the roots view for DirAdapter and onItemClick; the roots keep the order
         // getMedias gave them.
         m_currentDir = null;
         m_entries.addAll(extRoots);
      } else {
         if (m_currentDir.isDirectory()) {
            if (m_currentDir.getParent() != null) {
               // The leading space makes this name sort ahead of ordinary names, and onItemClick
               // recognises the entry by this exact name.
               m_entries.add(new File(" .."));
            }
            File[] files = m_currentDir.listFiles();
            if (files != null) {
               for (File file : files) {
                  boolean can_read_file = true;
                  if (file.isHidden() || (file.isDirectory() && !file.canRead())) {
                     can_read_file = false;
                  }
                  if (can_read_file) {
                     m_entries.add(file);
                  }
               }
            }
         }
         // Sorts by name only, ignoring case, so folders and files are mixed: "b.txt" comes before
         // "C".
         Collections.sort(m_entries, new Comparator<File>() {

            @Override
            public int compare(File file1, File file2) {
               return file1.getName().toLowerCase().compareTo(file2.getName().toLowerCase());
            }

         });

      }

   }

   /**
    * Fills m_entries for save mode and for open mode before KitKat, and needs a non-null
    * m_currentDir. The parent entry appears only when the parent exists and is writable when
    * saving or readable when opening. Hidden files and subdirectories that the mode cannot use are
    * dropped. A path that is not a directory leaves the list empty.
    */
   private void listDirsToWrite() {
      m_entries.clear();
      if (m_currentDir.isDirectory()) {
         boolean can_go_parent = true;
         if (m_currentDir.getParent() == null) {
            can_go_parent = false;
         } else {
            if (to_write && !m_currentDir.getParentFile().canWrite()) {
               can_go_parent = false;
            } else if (!to_write && !m_currentDir.getParentFile().canRead()) {
               can_go_parent = false;
            }
         }
         if (can_go_parent) {
            m_entries.add(new File(" .."));
         }
         // listFiles returns null when the directory cannot be listed, which leaves at most the
         // parent entry.
         File[] files = m_currentDir.listFiles();
         if (files != null) {
            for (File file : files) {
               boolean can_read_file = true;
               if (file.isHidden()) {
                  can_read_file = false;
               } else if (to_write && file.isDirectory() && !file.canWrite()) {
                  can_read_file = false;
               } else if (!to_write && file.isDirectory() && !file.canRead()) {
                  can_read_file = false;
               }
               if (can_read_file) {
                  m_entries.add(file);
               }
            }
         }
      }
      Collections.sort(m_entries, new Comparator<File>() {

         @Override
         public int compare(File file1, File file2) {
            return file1.getName().toLowerCase().compareTo(file2.getName().toLowerCase());
         }

      });

   }

   /**
    * Draws rows straight from m_entries, each with a label and a folder, open-folder or file icon.
    */
   private class DirAdapter extends ArrayAdapter<File> {
      public DirAdapter(int layout_id) {
         super(m_context, layout_id, m_entries);
      }

      private class ViewHolder {
         private TextView mTextView;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         ViewHolder holder;
         // A recycled row keeps its TextView in the tag, so only new rows are inflated and looked
         // up.
         if (convertView == null) {
            convertView = LayoutInflater.from(m_context).inflate(R.layout.row_file_chooser, null);
            holder = new ViewHolder();
            holder.mTextView = (TextView) convertView.findViewById(R.id.text);
            convertView.setTag(holder);
         } else {
            holder = (ViewHolder) convertView.getTag();
         }
         String str_name;
         // Rows show file names, except storage roots in open mode, which get labels by path
         // prefix: "/storage/emulated/0" is Device storage, any other "/storage/" path is SD card,
         // and anything else is blank.
         if (to_write || extRoots == null || (!to_write && !extRoots.contains(m_entries
                 .get(position)))) {
            str_name = m_entries.get(position).getName();
         } else {
            String path = m_entries.get(position).getAbsolutePath();
            if (path.startsWith("/storage/emulated/0")) {
               str_name = "Device storage";
            } else if (path.startsWith("/storage/")) {
               str_name = "SD card";
            } else {
               str_name = "";
            }
         }
         holder.mTextView.setText("  " + str_name);
         // Only row 0 can be the up entry, because the sort puts it first. A file in row 0 gets
         // the file icon below.
         if (position == 0 && (str_name.equalsIgnoreCase(" ..") || m_entries.get(position).isDirectory())) {
            // The parent entry gets the open-folder icon and any other folder in row 0 the plain
            // folder icon.
            if (str_name.equalsIgnoreCase(" ..")) {
               holder.mTextView.setCompoundDrawablesWithIntrinsicBounds(m_context
                       .getResources().getDrawable(R.drawable.folder_open), null, null,
                       null);
            } else {
               holder.mTextView.setCompoundDrawablesWithIntrinsicBounds(m_context
                       .getResources().getDrawable(R.drawable.folder), null, null,
                       null);
            }
         } else {
            if (m_entries.get(position).isDirectory()) {
               holder.mTextView.setCompoundDrawablesWithIntrinsicBounds(m_context
                       .getResources().getDrawable(R.drawable.folder), null, null,
                       null);
            } else {
               holder.mTextView.setCompoundDrawablesWithIntrinsicBounds(m_context
                       .getResources().getDrawable(R.drawable.file), null, null,
                       null);
            }
         }
         return convertView;

      }
   }


   /**
    * Picking a file only copies its name into the name field. Picking a folder or the parent entry
    * moves there, refills m_entries with the same listing rule the constructor used and sets a
    * fresh adapter. In the roots view there is no parent entry, so each row opens a volume root.
    */
   @Override
   public void onItemClick(AdapterView<?> parentView, View itemView, int position, long id) {
      // Clicks on positions outside the current list are ignored.
      if (position >= 0 && position < m_entries.size()) {
         if (m_entries.get(position).getName().equals(" ..")) {
            // getParentFile is not null here, because both listings add the parent entry only when
            // a parent exists.
            m_currentDir = m_currentDir.getParentFile();
         } else {
            if (!m_entries.get(position).isDirectory()) {
               fnameText.setText(m_entries.get(position).getName());
               return;
            }

            m_currentDir = m_entries.get(position);
         }

         if (to_write) {
            listDirsToWrite();
         } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
               listDirsToRead();
            } else {
               listDirsToWrite();
            }
         }
         DirAdapter dirAdapter = new DirAdapter(
                 R.layout.row_file_chooser);
         m_list.setAdapter(dirAdapter);
      }
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
   }

   /**
    * Characters refused in the name field by the filter below.
    */
   private String blockCharacterSet = "~#^|$%&*!+\\/\"',;:<>()[]{}=?";
   private InputFilter filter = new InputFilter() {
      @Override
      public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

         // Each blocked character of an insertion is dropped, whether typed, pasted or committed
         // with other text: "a?" is kept as "a".
         if (source != null) {
            StringBuilder kept = new StringBuilder();
            for (int i = start; i < end; i++)
               if (blockCharacterSet.indexOf(source.charAt(i)) < 0) kept.append(source.charAt(i));
            // Returning null keeps the insertion unchanged, so a replacement is returned only when
            // something was removed.
            if (kept.length() < end - start) return kept.toString();
         }
         return null;
      }
   };

   private void logDebug(String msg) {
      Log.d("appvendor", " ### FilePick ###  " + msg);
   }

}
