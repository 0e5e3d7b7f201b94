/*
 * Shows a list of strings in a dialog and reports the one the user taps. show(list) keeps the
 * caller's list, attaches a new adapter that reads from it and opens the dialog. A tap passes the
 * item at that position to onSelect and then dismisses. onShow and onSelect are empty here; onShow
 * runs through the dialog's show listener each time it appears.
 */
package com.zj.appframework.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zj.appframework.R;

import java.util.List;

public class BossnoSelectDialog {
    AlertDialog dialog;
    LayoutInflater inflater;
    ListView mListView;
    /**
     * Held by reference from show, and read by both the adapter and the click handler; it stays
     * null until show is called.
     */
    List<String> mBossnos;

    public BossnoSelectDialog(Context context) {
        dialog = new AlertDialog.Builder(context).create();
        inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_select_bossno, null);
        dialog.setView(view);

        mListView = (ListView) view.findViewById(R.id.list_bossno);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The position indexes the same list the adapter draws from, so the reported value
                // matches the tapped row; onSelect runs before the dismiss.
                onSelect(mBossnos.get(i));
                dialog.dismiss();
            }
        });
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Qualified with the outer class so it calls the dialog's overridable onShow, not
                // the listener's own method.
                BossnoSelectDialog.this.onShow();
            }
        });
    }

    public void onShow(){}

    public void onSelect(String bossno) {
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public void show(List<String> bossnos) {
        mBossnos = bossnos;
        // A new adapter on each call makes the list rebuild from the list just passed in.
        mListView.setAdapter(new BossnoListAdapter());
        dialog.show();
    }

    class BossnoListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mBossnos.size();
        }

        @Override
        public Object getItem(int i) {
            return mBossnos.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0, so the id passed to the click listener cannot tell rows
            // apart; the handler uses the position instead.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Inflates a fresh row on every call and ignores the recycled view passed in.
            view = inflater.inflate(R.layout.list_select_bossno_item, null);
            TextView bossnoText = (TextView) view.findViewById(R.id.text_bossno);
            bossnoText.setText(mBossnos.get(i));
            return view;
        }

    }
}
