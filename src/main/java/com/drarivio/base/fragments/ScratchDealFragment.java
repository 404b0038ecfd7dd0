/*
 * Coupon detail screen that shows its deal in a ScratchDeal widget. Finishing the scratch sends a
 * redeem-deal request carrying the coupon and the offer code. onReceiveResult first lets
 * CouponDetailsFragment handle the result. Then, for a done redeem result, it toasts "Success",
 * marks the widget redeemed and sets isRedeemed, so a rebuilt view starts redeemed and gets no
 * scratch listener. mCoupon, mReceiver and prepareCommonViews come from the parent fragment.
 */
package com.drarivio.base.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Toast;

import com.drarivio.base.DrarivioBaseApplication;
import com.drarivio.base.R;
import com.drarivio.base.services.DrarivioBusinessService;
import com.drarivio.entity.Coupon;
import com.drarivio.entity.Status;
import com.drarivio.widget.ScratchDeal;

public class ScratchDealFragment extends CouponDetailsFragment implements ScratchDeal.OnScrachCompleteListener {

    ScratchDeal mScratchDeal;
    /**
     * Lives beyond the view and is read in onCreateView, so redemption survives view recreation.
     */
    boolean isRedeemed=false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v =  inflater.inflate(R.layout.scratch_deal_layout, null);
        ViewStub stub= (ViewStub) v.findViewById(R.id.scratchdeal);
        // The stub's layout must inflate to a ScratchDeal, or this cast fails.
        mScratchDeal = (ScratchDeal)stub.inflate();
        mScratchDeal.setDeal(mCoupon);
        // The scratch listener is attached only while unredeemed, so a redeemed deal cannot
        // trigger a second request.
        if (!isRedeemed)
            mScratchDeal.setOnScratchCompleteListener(this);
        mScratchDeal.setRedeemed(isRedeemed);
        
        prepareCommonViews(v);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mScratchDeal.setOnScratchCompleteListener(this);
        // Cleared so onReceiveResult's null check skips widget updates while no view exists.
        mScratchDeal = null;
    }

    /* (non-Javadoc)
     * @see com.drarivio.widget.ScratchDeal.OnScrachCompleteListener#onScratchComplete(com.drarivio.entity.Coupon, java.lang.String)
     */
    @Override
    public void onScratchComplete(Coupon coupon, String offerCode) {
        if (DrarivioBaseApplication.isDebugging())
            Log.d("deal", "onScratchComplete");
        // notify the server that this deal has been redeemed
        showProgress(true);
        Intent i = DrarivioBusinessService.buildQueryIntent("com.drarivio.private.intent.ACTION_REDEEM_DEAL",
                getActivity(), mReceiver);
        i.putExtra("com.drarivio.private.intent.EXTRA_DEAL", coupon);
        i.putExtra("com.drarivio.private.intent.EXTRA_OFFERCODE", offerCode);
        getActivity().startService(i);
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);
        switch (resultCode) {
            case DrarivioBusinessService.STATUS_DONE:
                String action = resultData.getString("com.drarivio.private.bundle.KEY_ACTION");
                if (action != null && "com.drarivio.private.intent.ACTION_REDEEM_DEAL".equals(action)) {
                    // we update the message
                    showProgress(false);
                    // The response is taken to be a non-null Status; its server message is
                    // replaced with "Success" before display.
                    Status s = resultData.getParcelable("com.drarivio.private.bundle.KEY_RESPONSE");
                    s.setMessage("Success");
                    // A result can arrive after the fragment has detached, when getActivity() is
                    // null.
                    if(getActivity() != null){
                        Toast.makeText(getActivity(), s.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    if(mScratchDeal != null){
                        mScratchDeal.setRedeemed(true);
                    }
                    // Set even when the view is gone, so the next onCreateView shows the deal as
                    // redeemed.
                    isRedeemed=true;
                }
        }
    }

    public ScratchDeal getScratchDeal() {
        return mScratchDeal;
    }

}
