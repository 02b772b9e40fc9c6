/*
 * Shows a project's number, amount and address, and marks its location on a Baidu map, using the
 * project id received as the "id" extra. onCreate finds the views, then fetches the project from
 * Bmob. On success the text views are filled, and if the project has a location the map zooms in,
 * centres on that point and adds a marker. The activity forwards its resume, pause and destroy
 * events to the MapView. The contact button opens ProjectStaffActivity with the same id.
 */
package builder.ui.project;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import buider.bean.project.Project;

import builder.ui.base.BaseActivity;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.GetListener;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.solsalio.kl.R;

public class ProjectInfoActivity extends BaseActivity implements View.OnClickListener {

    private ImageButton ibtn_contact;
    private TextView tv_number, tv_money, tv_province, tv_city, tv_street;
    private MapView mMapView;
    private BaiduMap mBaiduMap;
    
    private String mId;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_project_basic_info);
        initView();
        init();
        
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The Baidu MapView has to receive the activity's lifecycle calls so it can manage its
        // rendering and release its resources.
        mMapView.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.ibtn_contact:
            showProjectContact();
            break;
        }
    }
    
    private void initView() {
        ibtn_contact = (ImageButton) findViewById(R.id.ibtn_contact);
        mMapView = (MapView) findViewById(R.id.bmapView);
        tv_number = (TextView) findViewById(R.id.tv_number);
        tv_money = (TextView) findViewById(R.id.tv_money);
        tv_province = (TextView) findViewById(R.id.tv_province);
        tv_city = (TextView) findViewById(R.id.tv_city);
        tv_street = (TextView) findViewById(R.id.tv_street);
        mBaiduMap = mMapView.getMap();
        ibtn_contact.setOnClickListener(this);
    }
    
    private void init() {
        setTitle("项目基本信息");
        // Read under the "id" key that ProjectDetailActivity.showProjectInfo uses. It is null if
        // that key is absent.
        mId = getIntent().getStringExtra("id");
        queryProjectDetail();
    }
    
    private void showProjectContact() {
    	Intent intent = new Intent(this, ProjectStaffActivity.class);
		Bundle bundle = new Bundle();
		// The String id is stored as a Serializable under "ID", so ProjectStaffActivity must read
		// it under that key.
		bundle.putSerializable("ID", mId);
		intent.putExtras(bundle);
		startActivity(intent);
    }
    
    private void queryProjectDetail() {
        BmobQuery<Project> query = new BmobQuery<Project>();
        query.getObject(this, mId, new GetListener<Project>() {

            @Override
            public void onFailure(int code, String arg0) {
                ShowToast("获取项目信息失败");
            }

            @Override
            public void onSuccess(Project object) {
                tv_number.setText(object.number);
                // The amount is optional. It is shown through intValue(), so a fractional amount
                // such as 1500.75 would appear as 1500.
                if (object.money != null) {
                    tv_money.setText(Integer.toString(object.money.intValue()));
                }
                tv_province.setText(object.province);
                tv_city.setText(object.city);
                tv_street.setText(object.street);
                if (object.location !=null) {
                    // Zoom level 15 is applied at once and the move to the project's point is
                    // animated. The marker is then placed at the same latitude and longitude using
                    // the ic_location drawable.
                    mBaiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(15));
                    mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(new LatLng(object.location.getLatitude(), object.location.getLongitude())));
                    LatLng point = new LatLng(object.location.getLatitude(), object.location.getLongitude());
                    BitmapDescriptor bitmap = BitmapDescriptorFactory
                            .fromResource(R.drawable.ic_location);
                    OverlayOptions option = new MarkerOptions()
                        .position(point)
                        .icon(bitmap);
                    mBaiduMap.addOverlay(option);
                }
            }
        });
        
    }
    
}
