/*
 * Lists clinic branches and opens the chosen branch's screen. The list is filled through
 * ClinicsPresenter. getRVAdapter wraps a branch list in a BranchesRVAdapter whose clicks are
 * reported to this fragment. A record button goes straight to doctor selection for the saved
 * clinic.
 */
package ru.jalnezo.donmed.ui.branches;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.jalnezo.donmed.R;
import ru.jalnezo.simedpatientcommon.DataPathDefault;
import ru.jalnezo.simedpatientcommon.ToastMaster;
import ru.jalnezo.simedpatientcommon.adapters.BranchesRVAdapter;
import ru.jalnezo.simedpatientcommon.clinics.ClinicsPresenter;
import ru.jalnezo.simedpatientcommon.clinics.baseFragments.BaseClinicsFragment;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection.DoctorSelectionFragment;
import ru.jalnezo.simedpatientcommon.core.entities.BranchDataModel;

public class BranchesFragment extends BaseClinicsFragment {

    Button mBtnRecord;

    @Override
    public void initUI(View view) {
        recyclerView = view.findViewById(R.id.clinics_rv_list);
        // Turns off the list's own nested scrolling so it moves with the surrounding layout.
        recyclerView.setNestedScrollingEnabled(false);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this.getActivity());
        // This layout manager only supplies the orientation for the divider and is not attached to
        // the list here.
        DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                ((LinearLayoutManager)layoutManager).getOrientation());
        recyclerView.addItemDecoration(mDividerItemDecoration);

        mBtnRecord = view.findViewById(R.id.andromeda_clinics_btn_record);
        mBtnRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToastMaster.Debug(v.getContext(), "Запись на приём");
                // Unlike BranchFragment, only the clinic id is passed, so no branch is preset.
                final int clinicId = DataPathDefault.clinicIdLoadFromXml(v.getContext());
                ReceptionRecordViewModel vm = new ViewModelProvider(getActivity()).get(ReceptionRecordViewModel.class);
                vm.init();
                mListener.ChangeFragment(DoctorSelectionFragment.newInstance(clinicId), TAG, true);
            }
        });

        mPresenter = new ClinicsPresenter(this, this.getContext());
        // The list data is refreshed each time the view is set up.
        mPresenter.updateRVData();

    }

    @Override
    protected void initData(View view) {

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void setTowns(List<String> towns) {

    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_branches;
    }

    @Override
    public RecyclerView.Adapter getRVAdapter(List<BranchDataModel> branches) {
        BranchesRVAdapter adapter = new BranchesRVAdapter(getContext(), branches);
        // This fragment is the adapter's click listener.
        adapter.setOnItemClickListener(this);
        return adapter;
    }

    @Override
    public void onRVItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Falls back to clinic 1 and branch 1 when the presenter has no branch at this position.
        // For example, a null entry opens BranchFragment for clinic 1, branch 1.
        BranchDataModel branch = mPresenter.getBranchAt(position);
        int branchId = 1;
        int clinicId = 1;
        if (branch != null){
            branchId = branch.branchId;
            clinicId = branch.medorgId;
        }

        ToastMaster.Debug(getContext(), "Выбран филиал " + branchId + " - " + (branch != null ? branch.name : null));

        mListener.ChangeFragment(BranchFragment.newInstance(clinicId,branchId), TAG, true);

    }
}
