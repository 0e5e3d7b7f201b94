/*
 * Shows the users of a UserListEntity as a list in a dialog that cannot be cancelled, and reports
 * the one picked. show(userList) stores the list, attaches an adapter that reads mUserList.users
 * and opens the dialog. A tap passes that user to onSelect, which is empty here, and then
 * dismisses. Each row shows the display name, boss number, branch name and role name.
 */
package com.zj.appframework.dialog;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zj.appframework.R;
import com.zj.appframework.model.UserEntity;
import com.zj.appframework.model.UserListEntity;
import com.zj.appframework.tools.StringUtils;

public class UserSwitchDialog {
    AlertDialog dialog;
    LayoutInflater inflater;
    ListView mListView;
    UserListEntity mUserList;

    public UserSwitchDialog(Context context) {
        dialog = new AlertDialog.Builder(context).create();
        inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_switch_user, null);
        dialog.setView(view);
        // With cancelling off, back and outside taps do not close it; the only dismiss in this
        // class follows a row tap, so the user must pick an entry.
        dialog.setCancelable(false);
        mListView = (ListView) view.findViewById(R.id.user_list);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The position indexes mUserList.users, the same list the adapter draws, so the
                // reported user matches the row; onSelect runs before the dialog closes.
                onSelect(mUserList.users.get(i));
                dialog.dismiss();
            }
        });
    }

    public void onSelect(UserEntity user) {
    }

    public void show(UserListEntity userList) {
        mUserList = userList;
        mListView.setAdapter(new UserListAdapter());
        dialog.show();
    }

    /**
     * Reopens with whatever adapter is already set; before any show(userList) the list view has no
     * adapter and shows no rows.
     */
    public void show() {
        dialog.show();

    }

    class UserListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mUserList.users.size();
        }

        @Override
        public Object getItem(int i) {
            return mUserList.users.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0; the click handler relies on the position instead.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A fresh row is inflated on each call and the recycled view passed in is not used.
            view = inflater.inflate(R.layout.list_switch_user_item, null);
            TextView usernameText = (TextView) view.findViewById(R.id.text_user_name);
            TextView bossnoText = (TextView) view.findViewById(R.id.text_bossno);
            TextView branchNameText = (TextView) view.findViewById(R.id.text_branch_name);
            TextView userRoleNameText = (TextView) view.findViewById(R.id.text_role_name);
            UserEntity user = mUserList.users.get(i);
            // When StringUtils.isBlank reports the user name blank, the account is shown instead,
            // so a user with no name but account u01 appears as u01.
            usernameText.setText(StringUtils.isBlank(user.getUserName()) ? user.getUserAccount() : user.getUserName());
            bossnoText.setText(user.getBossno());
            branchNameText.setText(user.getBranchName());
            userRoleNameText.setText(user.getUserRoleName());
            return view;
        }
    }
}
