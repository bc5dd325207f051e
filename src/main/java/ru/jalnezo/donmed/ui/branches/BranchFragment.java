/*
 * Shows one clinic branch: its details from the local database, an embedded Yandex map and a
 * horizontal strip of promotions, plus buttons that open the booking, staff and services screens.
 * Promotion data moves in a loop. initPromotionRequest starts an HTTP load, and its listener puts
 * the list into the shared PromotionViewModel. The observer set in initData then rebuilds the
 * adapter and starts one load per promotion, and OnProcessingOne copies each returned banner image
 * into the matching item and refreshes that row. The clinic and branch ids live in inherited
 * fields and are reloaded from DataPathDefault at several points.
 */
package ru.jalnezo.donmed.ui.branches;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.jalnezo.donmed.R;
import ru.jalnezo.simedpatientcommon.DataPathDefault;
import ru.jalnezo.simedpatientcommon.ToastMaster;
import ru.jalnezo.simedpatientcommon.clinics.baseFragments.BaseClinicFragment;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors.WorkersFragment;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection.DoctorSelectionFragment;
import ru.jalnezo.simedpatientcommon.clinics.promotion.PromotionRVAdapterAutoType;
import ru.jalnezo.simedpatientcommon.clinics.promotion.UI.AdvertisingPromotionFragment;
import ru.jalnezo.simedpatientcommon.clinics.promotion.UI.PromotionHistoryFragment;
import ru.jalnezo.simedpatientcommon.clinics.promotion.model.GetPromotionsRequest;
import ru.jalnezo.simedpatientcommon.clinics.promotion.model.GetPromotionsRequestResponse;
import ru.jalnezo.simedpatientcommon.clinics.promotion.model.Promotion;
import ru.jalnezo.simedpatientcommon.clinics.promotion.model.PromotionViewModel;
import ru.jalnezo.simedpatientcommon.clinics.promotion.request.PromotionHTTPLoader;
import ru.jalnezo.simedpatientcommon.clinics.promotion.request.StatisticPromotion;
import ru.jalnezo.simedpatientcommon.clinics.service.ClinicDoctorsFragment;
import ru.jalnezo.simedpatientcommon.clinics.yandexMap.YandexMapFragment;
import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.businessLogic.UserDataManager;
import ru.jalnezo.simedpatientcommon.core.database.DBHelper;
import ru.jalnezo.simedpatientcommon.core.entities.BranchDataModel;
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel;
import ru.jalnezo.simedpatientcommon.core.helpers.StringHelper;
import ru.jalnezo.simedpatientcommon.profile.newProfile.NextFragment;
import ru.jalnezo.simedpatientcommon.profile.newProfile.SelectUserFragment;

public class BranchFragment extends BaseClinicFragment {
    public static final String TAG = "BranchFragment";

    /**
     * Text fields filled from the branch record in initData.
     */
    private TextView clinicName, clinicAddress, clinicPhone, clinicWorkingPeriod, clinicDescription, clinicEmail;
    private Button mBtnHome, mBtnWorkers, mBtnServices, mBtnRecord;
    /**
     * Scoped to the activity, so the promotion list outlives this fragment's view.
     */
    private PromotionViewModel pvm;
    private RecyclerView.LayoutManager recyclerViewLayoutManager;
    private RecyclerView promotionRecyclerView;
    private LinearLayoutManager horizontalLayout;
    /**
     * Rebuilt on every promotion list change, and OnProcessingOne refreshes rows on whichever
     * adapter is current.
     */
    private PromotionRVAdapterAutoType promotionAdapter;

    public BranchFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the ids under arg_clinicId and arg_branchId. onCreate below sets the id fields from
     * DataPathDefault when there is no saved state.
     */
    public static BranchFragment newInstance(int clinicId, int branchId) {
        BranchFragment fragment = new BranchFragment();
        Bundle args = new Bundle();
        args.putInt("arg_clinicId",clinicId);
        args.putInt("arg_branchId",branchId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation; with saved state the fields are not reloaded here.
        if (savedInstanceState == null) {
            this.mClinicId = DataPathDefault.clinicIdLoadFromXml(getContext());
            this.mBranchId = DataPathDefault.branchIdLoadFromXml(getContext());
        }
    }

    @Override
    protected void initUI(View view) {
        mBtnHome = view.findViewById(R.id.andromeda_btn_home);
        mBtnWorkers = view.findViewById(R.id.andromeda_branch_btn_workers);
        mBtnServices = view.findViewById(R.id.andromeda_branch_btn_services);
        this.clinicName = view.findViewById(R.id.clinic_name);
        this.clinicAddress = view.findViewById(R.id.clinic_address);
        this.clinicPhone = view.findViewById(R.id.clinic_phone);
        clinicWorkingPeriod = view.findViewById(R.id.clinic_working_period);
        clinicDescription = view.findViewById(R.id.clinic_description);
        clinicEmail = view.findViewById(R.id.clinic_mail);
        promotionRecyclerView = view.findViewById(R.id.recycler_promotion);
        recyclerViewLayoutManager = new LinearLayoutManager(this.getContext());
        promotionRecyclerView.setLayoutManager(recyclerViewLayoutManager);
        // Replaces the vertical manager set just above, so promotions scroll sideways.
        horizontalLayout = new LinearLayoutManager(getContext(),
                LinearLayoutManager.HORIZONTAL, false);
        promotionRecyclerView.setLayoutManager(horizontalLayout);

        // Uses the current clinic and branch ids, so it must run after they are loaded.
        startYandexMapFragment();

        mBtnRecord = view.findViewById(R.id.andromeda_clinics_btn_record);
        mBtnRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToastMaster.Debug(v.getContext(), "Запись на приём");
                // The ids are read again at click time rather than taken from the fields, so a
                // changed saved choice is picked up.
                final int clinicId = DataPathDefault.clinicIdLoadFromXml(getContext());
                mBranchId = DataPathDefault.branchIdLoadFromXml(getContext());
                ReceptionRecordViewModel vm = new ViewModelProvider(getActivity()).get(ReceptionRecordViewModel.class);
                // init is called before setBranchId, so the branch is applied after the booking
                // model's setup.
                vm.init();
                vm.setBranchId(mBranchId);

                // Navigation to doctor selection is not done here. It is wrapped in a NextFragment
                // and handed to the user-selection dialog.
                NextFragment nf = new NextFragment() {
                    @Override
                    public void startNextFragment() {
                        mListener.ChangeFragment(DoctorSelectionFragment.
                                newInstance(clinicId, mBranchId), TAG, true);
                    }
                };

                SelectUserFragment selectUserFragment = new SelectUserFragment();
                selectUserFragment.setNextFragment(nf);
                selectUserFragment.show(getActivity().getSupportFragmentManager(), TAG);

            }
        });

        mBtnWorkers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the services button, this uses the fields as they stand without reloading
                // them.
                mListener.ChangeFragment(WorkersFragment.newInstance(mClinicId, mBranchId), TAG, true);
            }
        });
        mBtnServices.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mClinicId = DataPathDefault.clinicIdLoadFromXml(getContext());
                mBranchId = DataPathDefault.branchIdLoadFromXml(getContext());
                mListener.ChangeFragment(ClinicDoctorsFragment.newInstance(mClinicId, mBranchId), TAG, true);
            }
        });
    }

    /**
     * Puts the map for the current clinic and branch into the map container, replacing any earlier
     * map fragment, and gives the map a reference back to this fragment.
     */
    private void startYandexMapFragment(){
        YandexMapFragment yandexMapFragment = YandexMapFragment.newInstance(mClinicId, mBranchId);
        yandexMapFragment.mStartYandexFragment = this;
        getChildFragmentManager().beginTransaction().replace(R.id.map_fragment_container, yandexMapFragment).commit();
    }

    @Override
    protected void initData(View view) {

        pvm = new ViewModelProvider(getActivity()).get(PromotionViewModel.class);
        // Fires on each new list value set by onPromotionHttpLoaderListener.
        pvm.getPromotions().observe(getViewLifecycleOwner(), new Observer<List<Promotion>>() {
            @Override
            public void onChanged(List<Promotion> promotions) {
                // The copy holds the same Promotion objects, so banner images later written into
                // the view model's list also reach the adapter.
                setPromotionAdapter(new ArrayList<Promotion>(promotions));
                for (Promotion promotion: promotions){
                    if (promotion != null){
                        // One extra load per promotion; each result comes back through
                        // OnProcessingOne.
                        pvm.startHttpLoadingOnePromotion(getContext(), mClinicId, promotion.id ,OnProcessingOne);
                    }
                }
            }
        });

        // Details are filled only for a positive clinic id, and the promotion request below runs
        // either way.
        if (mClinicId > 0) {
            //Заполняем поля информации о клинике
            mBranchId = DataPathDefault.branchIdLoadFromXml(getContext());
            BranchDataModel clinic;
            DBHelper db = new DBHelper(view.getContext());
            // The record for this clinic and branch. Each text field below shows "-" when its
            // value is null or blank.
            clinic = db.ReadClinicBranch(mClinicId, mBranchId);

            if (StringHelper.IsNullOrWhiteSpace(clinic.address)) {
                clinicAddress.setText("-");
            } else {
                // Stored text uses a backslash followed by n as a line break, and each such pair
                // becomes the system line separator. For example, an address stored as street,
                // backslash-n, floor shows on two lines.
                clinicAddress.setText(clinic.address.replace("\\n", System.getProperty("line.separator")));
            }

            if (StringHelper.IsNullOrWhiteSpace(clinic.phone)) {
                clinicPhone.setText("-");
            } else {
                clinicPhone.setText(clinic.phone.replace("\\n", System.getProperty("line.separator")));
            }

            if (StringHelper.IsNullOrWhiteSpace(clinic.working_period)) {
                clinicWorkingPeriod.setText("-");
            } else {
                clinicWorkingPeriod.setText(clinic.working_period.replace("\\n", System.getProperty("line.separator")));
            }

            if (StringHelper.IsNullOrWhiteSpace(clinic.description)) {
                clinicDescription.setText("-");
            } else {
                clinicDescription.setText(clinic.description.replace("\\n", System.getProperty("line.separator")));
            }

            if (StringHelper.IsNullOrWhiteSpace(clinic.email)) {
                clinicEmail.setText("-");
            } else {
                clinicEmail.setText(clinic.email.replace("\\n", System.getProperty("line.separator")));
            }

            // The name is set without the blank check used for the other fields.
            clinicName.setText(clinic.name);
        }

        initPromotionRequest();
    }



    /**
     * Builds a new adapter over the given list. Each click first reports the view through
     * StatisticPromotion and then runs the promotion's action. Errors from the action are only
     * logged.
     */
    private void setPromotionAdapter(final ArrayList<Promotion> promotions){
        promotionAdapter = new PromotionRVAdapterAutoType(promotions, getContext());
        promotionAdapter.setItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final StatisticPromotion statisticPromotion = new StatisticPromotion(getContext());
                // The view is reported before the action runs, so it is counted even if the action
                // fails.
                statisticPromotion.startHttpPromotionShow(getContext(), mClinicId, promotions.get(position).id);
                try {
                    getPromotionAction(promotions.get(position));
                } catch (Exception ex){
                    Log.e("TAG", ex.toString());
                }
            }
        });
        promotionRecyclerView.setAdapter(promotionAdapter);
    }



    private void getPromotionAction(Promotion promotion){
        // contentType picks the action: 1 opens promotion.link in an outside app, 2 shows the
        // advertising screen, 3 shows the history screen, and any other value does nothing.
        switch (promotion.contentType){
            case 1:{
                // If no app handles the link, startActivity throws, and the click handler catches
                // and logs the error.
                Uri uri = Uri.parse(promotion.link);
                Intent youtube = new Intent(Intent.ACTION_VIEW);
                youtube.setData(uri);
                getContext().startActivity(youtube);
            } break;
            case 2:{
                mListener.ChangeFragment(AdvertisingPromotionFragment.newInstance(mClinicId, promotion.id), "AdvertisingPromotionFragment", true);
            } break;
            case 3:{
                mListener.ChangeFragment(PromotionHistoryFragment.newInstance(mClinicId, promotion.id), "PromotionHistoryFragment", true);
            }
        }
    }

    private void initPromotionRequest(){
        // Needs a current user: its patient id picks the barcode for this clinic, and its phone
        // goes into the request.
        UserDataModel userDataModel = UserDataManager.getInstance(getContext()).getCurrentUser();
        String barcode = UserDataManager.getInstance(getContext()).getBarcodeObserver(mClinicId, userDataModel.PatientId);
        final GetPromotionsRequest getPromotionsRequest = new GetPromotionsRequest();
        getPromotionsRequest.barcode = barcode;
        getPromotionsRequest.medorgId = mClinicId;
        getPromotionsRequest.phone = userDataModel.Phone;
        getPromotionsRequest.promotionType = 0;
        getPromotionsRequest.location = 0;
        // The loader runs asynchronously, and its result arrives in onPromotionHttpLoaderListener.
        PromotionHTTPLoader promotionHTTPLoader = new PromotionHTTPLoader(getContext(), getPromotionsRequest, onPromotionHttpLoaderListener);
        promotionHTTPLoader.execute();
    }


    /**
     * Receives the full promotion list; errors are only logged under TAG.
     */
    OnAsynchronousProcessingChangesListener<GetPromotionsRequestResponse> onPromotionHttpLoaderListener = new OnAsynchronousProcessingChangesListener<GetPromotionsRequestResponse>() {
        @Override
        public void onPreExecute() {

        }

        @Override
        public void doInBackground() {

        }

        @Override
        public void onPostExecute(GetPromotionsRequestResponse response) {
            if (pvm != null && pvm.getPromotions() != null){
                // setValue notifies the observer registered in initData, which rebuilds the
                // adapter and starts the per-promotion loads.
                pvm.getPromotions().setValue(response.promotions);
            }
        }

        @Override
        public void onCancelled() {

        }

        @Override
        public void onError(Exception exc) {
            Log.e(TAG, exc.toString());
        }
    };

    /**
     * Receives one promotion with its banner image and merges it into the list held by the view
     * model; errors are ignored.
     */
    OnAsynchronousProcessingChangesListener<Promotion> OnProcessingOne = new OnAsynchronousProcessingChangesListener<Promotion>() {
        @Override
        public void onPreExecute() {


        }

        @Override
        public void doInBackground() {

        }

        @Override
        public void onPostExecute(Promotion promotions) {
            if (promotions != null && pvm.getPromotions().getValue() != null){
                // Index i matches the adapter position because the adapter was built from a copy
                // of this same list in the same order. Every entry with the returned id is
                // updated, so duplicates all get the image.
                for (int i = 0; i < pvm.getPromotions().getValue().size(); i++){
                    if (pvm.getPromotions().getValue().get(i) != null && pvm.getPromotions().getValue().get(i).id == promotions.id){
                        pvm.getPromotions().getValue().get(i).bannerImage = promotions.bannerImage;
                        // Only the changed row is redrawn, not the whole list.
                        promotionAdapter.notifyItemChanged(i);
                    }
                }
            }
        }

        @Override
        public void onCancelled() {

        }

        @Override
        public void onError(Exception exc) {

        }
    };


    @Override
    protected int getLayoutId() {
        return R.layout.fragment_branch;
    }
}
