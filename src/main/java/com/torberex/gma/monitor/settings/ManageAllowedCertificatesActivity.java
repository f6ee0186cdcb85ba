/*
 * Lists the rows of the allowed_certificates table in the settings database and lets the user
 * delete them, one at a time by swiping left or all at once with a button. No list is kept in
 * memory: getAllowedCertificates reads the whole table again on each call, and the adapter calls
 * it both for the item count and for each bound row. The list therefore shows the table as it is
 * at the moment of each call. Every deletion is done by _id and followed by a toast with the
 * outcome and an adapter notification so the view redraws.
 */
package com.torberex.gma.monitor.settings;

import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torberex.gma.client.ssl.AllowedCertificate;
import com.torberex.gma.client.widgets.AlertDialog;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Boast;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.db.helpers.SettingsDbHelper;

import java.util.ArrayList;

public class ManageAllowedCertificatesActivity extends AppCompatActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.v("protected void onCreate(savedInstanceState='", savedInstanceState, "')");
    setContentView(R.layout.gma_activity_manage_allowed_certificates);

    final AllowedCertificatesViewAdapter allowedCertificatesViewAdapter = new AllowedCertificatesViewAdapter();

    Button okButton = (Button) findViewById(R.id.gmaManageAllowedCertificatesOk);
    okButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Log.v("public void onClick(v='", v, "')");
        ManageAllowedCertificatesActivity.this.finish();
      }
    });

    Button clearAllButton = (Button) findViewById(R.id.gmaManageAllowedCertificatesClearAll);
    clearAllButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Log.v("public void onClick(v='", v, "')");
        // Deletes row by row using the ids read just before, adding up the affected row counts. A
        // total equal to the number of rows read counts as full success.
        SettingsDbHelper settingsDbHelper = new SettingsDbHelper(ManageAllowedCertificatesActivity.this);
        SQLiteDatabase settingsWritableDatabase = settingsDbHelper.getWritableDatabase();

        int numberOfRowsAffected = 0;
        ArrayList<AllowedCertificate> allowedCertificates = getAllowedCertificates();

        for (AllowedCertificate allowedCertificate : allowedCertificates) {
          final String whereClause = "_id = ?";

          numberOfRowsAffected += settingsWritableDatabase.delete("allowed_certificates",
                                                                  whereClause,
                                                                  new String[]{String.valueOf(allowedCertificate.getId())});
        }

        // With an empty table both numbers are 0, so the success message is shown with 0 removed.
        if (numberOfRowsAffected == allowedCertificates.size()) {
          Boast.showText(ManageAllowedCertificatesActivity.this,
                         getString(R.string.removed_allowed_certificates, String.valueOf(numberOfRowsAffected)),
                         Toast.LENGTH_SHORT);
        } else {
          Boast.showText(ManageAllowedCertificatesActivity.this,
                         R.string.couldn_t_remove_allowed_certificates,
                         Toast.LENGTH_SHORT);
        }
        settingsWritableDatabase.close();
        settingsDbHelper.close();

        // A full refresh is used because every row changed. getItemCount then queries the table
        // again and gets the remaining count.
        allowedCertificatesViewAdapter.notifyDataSetChanged();
      }
    });

    RecyclerView recyclerView = (RecyclerView) findViewById(R.id.gmaManageAllowedCertificatesRecyclerView);
    recyclerView.setHasFixedSize(true);
    recyclerView.setItemAnimator(new DefaultItemAnimator());
    RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.setAdapter(allowedCertificatesViewAdapter);

    // The drag flag of 0 turns off reordering, so only a left swipe starts removal.
    ItemTouchHelper.SimpleCallback removeItemCallback = new ItemTouchHelper.SimpleCallback(0,
                                                                                           ItemTouchHelper.LEFT) {
      @Override
      public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        Log.v("public boolean onMove(recyclerView='", recyclerView, "', viewHolder='", viewHolder, "', target='", target, "')");
        // Returning false refuses every move, so rows keep their places.
        return false;
      }

      @Override
      public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int swipeDir) {
        Log.v("public void onSwiped(viewHolder='", viewHolder, "', swipeDir='", swipeDir, "')");

        AllowedCertificatesViewAdapter.ViewHolder allowedCertificateViewHolder = (AllowedCertificatesViewAdapter.ViewHolder) viewHolder;
        // The swiped row's adapter position is used as an index into a fresh read of the table to
        // find the row's _id.
        int position = allowedCertificateViewHolder.getAdapterPosition();

        AllowedCertificate allowedCertificate = getAllowedCertificates().get(position);

        SettingsDbHelper settingsDbHelper = new SettingsDbHelper(ManageAllowedCertificatesActivity.this);
        SQLiteDatabase settingsWritableDatabase = settingsDbHelper.getWritableDatabase();

        final String whereClause = "_id = ?";
        int numberOfRowsAffected = settingsWritableDatabase.delete("allowed_certificates",
                                                                   whereClause,
                                                                   new String[]{String.valueOf(allowedCertificate.getId())});

        // Exactly one affected row counts as success. Any other count shows the failure message
        // with the certificate's domain.
        if (numberOfRowsAffected == 1) {
          Boast.showText(ManageAllowedCertificatesActivity.this,
                         getString(R.string.removed_allowed_certificates_from_url, String.valueOf(numberOfRowsAffected), allowedCertificate.getDomain()),
                         Toast.LENGTH_LONG);
        } else {
          Boast.showText(ManageAllowedCertificatesActivity.this,
                         getString(R.string.couldn_t_remove_allowed_certificates_from_url, allowedCertificate.getDomain()),
                         Toast.LENGTH_LONG);
        }
        settingsWritableDatabase.close();
        settingsDbHelper.close();

        // Tells the list that this position is gone, so the swiped view is removed and the rows
        // below shift up.
        allowedCertificatesViewAdapter.notifyItemRemoved(position);
      }
    };

    ItemTouchHelper itemTouchHelper = new ItemTouchHelper(removeItemCallback);
    itemTouchHelper.attachToRecyclerView(recyclerView);
  }

  /**
   * Reads _id, name and domain from every row of allowed_certificates, in the order the query
   * returns them, into AllowedCertificate objects. An empty table gives an empty list because
   * moveToFirst returns false and the loop is skipped.
   */
  private ArrayList<AllowedCertificate> getAllowedCertificates() {
    ArrayList<AllowedCertificate> allowedCertificates = new ArrayList<>();

    SettingsDbHelper settingsDbHelper = new SettingsDbHelper(this);
    SQLiteDatabase settingsReadableDatabase = settingsDbHelper.getReadableDatabase();

    final String[] allowedCertificatesProjection = {"_id",
                                                    "name",
                                                    "domain"};

    Cursor allowedCertificatesCursor = settingsReadableDatabase.query(
        "allowed_certificates", allowedCertificatesProjection, null, null, null, null,
        null
    );

    if (allowedCertificatesCursor.moveToFirst()) {
      while (!allowedCertificatesCursor.isAfterLast()) {
        AllowedCertificate allowedCertificate
            = new AllowedCertificate(
            allowedCertificatesCursor.getLong(allowedCertificatesCursor.getColumnIndexOrThrow(
                "_id")), allowedCertificatesCursor.getString(
            allowedCertificatesCursor.getColumnIndexOrThrow("name")),
            allowedCertificatesCursor.getString(allowedCertificatesCursor.getColumnIndexOrThrow(
                "domain"))
        );

        allowedCertificates.add(allowedCertificate);

        allowedCertificatesCursor.moveToNext();
      }
    }

    allowedCertificatesCursor.close();
    settingsDbHelper.close();
    return allowedCertificates;
  }

  /**
   * The adapter holds no data of its own. Every count and every bind reads the table through
   * getAllowedCertificates.
   */
  private class AllowedCertificatesViewAdapter extends RecyclerView.Adapter<AllowedCertificatesViewAdapter.ViewHolder> {
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      Log.v("public ViewHolder onCreateViewHolder(parent='", parent, "', viewType='", viewType, "')");
      View itemLayout = getLayoutInflater().inflate(R.layout.gma_recycler_view_manage_allowed_certificates_item,
                                                    parent,
                                                    false);
      return new ViewHolder(itemLayout);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
      Log.v("public void onBindViewHolder(holder='", holder, "', position='", position, "')");
      // Reads the whole table again and takes the row at this position.
      final AllowedCertificate allowedCertificate = getAllowedCertificates().get(position);

      // The row text is the domain on one line and the certificate name below it. The same text
      // becomes the message of the dialog opened by a tap.
      final String content = allowedCertificate.getDomain() + "\n" + allowedCertificate.getName();
      holder.mTextView.setText(content);
      holder.itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Log.v("public void onClick(v='", v, "')");
          final AlertDialog alertDialogBuilder = new AlertDialog(ManageAllowedCertificatesActivity.this);
          alertDialogBuilder.setMessage(content);
          alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                 @Override
                                                 public void onClick(DialogInterface dialog, int which) {
                                                   Log.v("public void onClick(dialog='", dialog, "', which='", which, "')");
                                                   dialog.dismiss();
                                                 }
                                               }
          );

          alertDialogBuilder.show();
        }
      });
    }

    @Override
    public int getItemCount() {
      // The count comes from a full read of the table each time it is asked for.
      return ManageAllowedCertificatesActivity.this.getAllowedCertificates().size();
    }

    /**
     * Holds the single text view of the row layout, looked up once for each inflated item.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
      public TextView mTextView;

      public ViewHolder(View view) {
        super(view);
        Log.v("public ViewHolder(view='", view, "')");
        mTextView = (TextView) view.findViewById(R.id.recyclerViewListItemTitleText);
      }
    }
  }
}
