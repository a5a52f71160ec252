/*
 * Chat action panel that maps a tap on the user-card, image or camera button to OPERATE_USER_CARD
 * (0), OPERATE_IMAGE (1) or OPERATE_CAMERA (2) and passes that code to the IOperateClick listener.
 */
package com.dordania.views.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.dordania.R;

public class WZOperatePanel extends RelativeLayout implements View.OnClickListener {

    private ItemChatOperate mUserCard;
    private ItemChatOperate mImage;
    private ItemChatOperate mCamera;

    private IOperateClick operateClick;
    public static final int OPERATE_USER_CARD=0;
    public static final int OPERATE_IMAGE=1;
    public static final int OPERATE_CAMERA=2;


    public WZOperatePanel(Context context) {
        // Every constructor leads to the three-argument one, so the layout is inflated before init
        // wires the buttons.
        this(context, null);
    }

    public WZOperatePanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WZOperatePanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
        init();
    }

    private void initView(){
        LayoutInflater.from(getContext()).inflate(R.layout.wz_item_operate_panel,this);
        mUserCard= (ItemChatOperate) findViewById(R.id.btn_operate_user_card);
        mImage= (ItemChatOperate) findViewById(R.id.btn_operate_image);
        mCamera= (ItemChatOperate) findViewById(R.id.btn_operate_camera);
    }

    private void init(){
        mUserCard.setOnClickListener(this);
        mImage.setOnClickListener(this);
        mCamera.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // -1 marks a view that is none of the three buttons; such taps, and taps with no listener
        // set, are dropped.
        int operateId=-1;
        if(view==mUserCard){
            operateId=OPERATE_USER_CARD;
        }
        if(view==mImage){
            operateId=OPERATE_IMAGE;
        }
        if(view==mCamera){
            operateId=OPERATE_CAMERA;
        }
        if(operateClick!=null&&operateId>-1){
            operateClick.onOperateClick(operateId);
        }
    }

    public void setOperateClick(IOperateClick operateClick) {
        // Null is accepted and just stops the callbacks.
        this.operateClick = operateClick;
    }

    public interface IOperateClick{
        public void onOperateClick(int operateId);
    }
}
