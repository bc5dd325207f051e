/*
 * Shows a call button that opens the dialer with a phone number. Branch 0 takes the first line of
 * the clinic_phones resource, and any other branch reads that branch's phone from the database.
 * Both ids come from the parent fragment.
 */
package ru.jalnezo.donmed.call;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import ru.jalnezo.donmed.R;
import ru.jalnezo.simedpatientcommon.core.basicComponents.BaseFragment;
import ru.jalnezo.simedpatientcommon.core.database.DBHelper;
import ru.jalnezo.simedpatientcommon.core.entities.BranchDataModel;

public class PhoneCallFragment extends BaseFragment implements PhoneCallArgument {

    private Button telephone_call;

    @Override
    protected void initData(View view) {

    }

    @Override
    protected void initUI(View view) {
        telephone_call = view.findViewById(R.id.phone_call);
        telephone_call.setOnClickListener(v -> {
            String phone = "";
            if(getBranch() == 0) {
                Resources resources = getContext().getResources();
                // Only the text before the first newline is dialed.
                phone  = resources.getString(R.string.clinic_phones).split("\n")[0];
            } else {
                DBHelper dbHelper = new DBHelper(getContext());
                BranchDataModel branchDataModel = dbHelper.ReadClinicBranch(getClinic(), getBranch());
                phone = branchDataModel.phone;
            }

            // ACTION_DIAL only fills in the number, and the user still starts the call.
            Intent intent = new Intent(Intent.ACTION_DIAL,
                    Uri.fromParts("tel",phone, null));
            startActivity(intent);
        });
    }

    @Override
    public int getBranch() {
        // The parent fragment must implement PhoneCallArgument, or this cast throws.
        return ((PhoneCallArgument)getParentFragment()).getBranch();
    }

    @Override
    public int getClinic() {
        return ((PhoneCallArgument)getParentFragment()).getClinic();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_phone_call;
    }
}
