package net.fenrerel.kdc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.fenrerel.kdc.model.BranchComInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ExpressDetailActivityTest extends StandIn {
	/** The device's geocoder: every place lies in 深圳市, 广东省. */
	@Implements(Geocoder.class)
	public static class ShenzhenGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			Address address = new Address(Locale.CHINA);
			address.setAdminArea("广东省");
			address.setLocality("深圳市");
			return Arrays.asList(address);
		}
	}

	private ExpressDetailActivity open(Intent intent) {
		return Robolectric.buildActivity(ExpressDetailActivity.class, intent).setup().get();
	}

	private static String text(ExpressDetailActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void givenPlaceListsItsBranchOfficesAndTheirPhones() throws Exception {
		ExpressDetailActivity detail = open(new Intent().putExtra("exp", "顺丰速运").putExtra("provinceCity", "江苏省-苏州市"));
		assertEquals("95338", text(detail, R.id.tvPhone));
		assertEquals("www.sf-express.com", text(detail, R.id.tvWebsite));
		ListView branches = (ListView) detail.findViewById(R.id.lvExpressBranchComs);
		waitFor(() -> branches.getAdapter() != null);
		assertEquals(2, branches.getAdapter().getCount());
		assertEquals("0512-66661234\r\n13912345678", ((BranchComInfo) branches.getAdapter().getItem(0)).getBranchComTel());

		branches.getOnItemLongClickListener().onItemLongClick(branches, null, 0, 0);
		ShadowAlertDialog phones = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(2, phones.getAdapter().getCount());
		assertEquals("13912345678", phones.getAdapter().getItem(1));
	}

	@Test
	@Config(shadows = ShenzhenGeocoder.class)
	public void locatedPlaceFillsProvinceAndCityAndListsItsOffices() throws Exception {
		Context app = org.robolectric.RuntimeEnvironment.getApplication();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(22.55);
		here.setLongitude(114.05);
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			shadowOf(lm).setProviderEnabled(provider, true);
			shadowOf(lm).setLastKnownLocation(provider, here);
		}
		ExpressDetailActivity detail = open(new Intent().putExtra("exp", "顺丰速运"));
		ListView branches = (ListView) detail.findViewById(R.id.lvExpressBranchComs);
		waitFor(() -> branches.getAdapter() != null);
		assertEquals("广东省", text(detail, R.id.etLocation_province));
		assertEquals("深圳市", text(detail, R.id.etLocation_city));
		assertEquals("深圳宝安营业点", ((BranchComInfo) branches.getAdapter().getItem(0)).getBranchComName());
	}

	@Test
	public void logoAndMenuOpenTheQueryFormForTheCourier() {
		ExpressDetailActivity detail = open(new Intent().putExtra("exp", "圆通速递").putExtra("provinceCity", "浙江省-杭州市"));
		detail.findViewById(R.id.ivExp).performClick();
		assertEquals("圆通速递", shadowOf(detail).getNextStartedActivity().getStringExtra("exp"));
		shadowOf(detail).clickMenuItem(R.id.menu_query);
		Intent query = shadowOf(detail).getNextStartedActivity();
		assertEquals(QueryActivity.class.getName(), query.getComponent().getClassName());
		assertEquals("圆通速递", query.getStringExtra("exp"));
	}
}
