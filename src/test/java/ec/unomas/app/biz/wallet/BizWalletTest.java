package ec.unomas.app.biz.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.Business;
import ec.unomas.app.models.BusinessType;
import ec.unomas.app.models.Country;

/** The business wallet: its balance and the entries of its menu. */
public class BizWalletTest extends ScreenHarness {

    private static Business administer(String username) {
        signIn(username);
        BusinessType type = new BusinessType();
        type.setCode("tienda");
        Country country = new Country();
        country.setIso("USD");
        Business biz = new Business();
        biz.setId("7401");
        biz.setName("Negocio de " + username);
        biz.setBusinessType(type);
        biz.setCountry(country);
        biz.setMoneda("USD");
        biz.setBhash("b7401");
        biz.setEhash("e7401");
        biz.setThash("t7401");
        biz.setBizOwner(true);
        biz.setPermission(new ArrayList<>());
        ((UNOMAS) RuntimeEnvironment.getApplication()).myBiz = biz;
        return biz;
    }

    @Test
    public void showsTheBalanceAndItsMenuOpensTransfersAndTheSendDialog() {
        Business biz = administer("wilma");
        Map<String, Object> balance = new LinkedHashMap<>();
        balance.put("biz_id", biz.getId());
        balance.put("usd", "125.50");
        balance.put("dvs", "125.50");
        balance.put("moneda", "USD");
        balance.put("iso", "USD");
        api.table("wallet/amount").add(balance);

        BizWalletActivity wallet = launch(BizWalletActivity.class, intent(BizWalletActivity.class));
        waitFor(() -> texts(wallet).contains("125.50 USD"));
        List<Map<String, String>> asked = api.received("wallet/amount");
        assertEquals(biz.getId(), asked.get(asked.size() - 1).get("biz_id"));

        shadowOf(wallet).clickMenuItem(R.id.action_transfers);
        assertEquals(biz.getId(), nextStarted().getStringExtra("biz_id"));

        shadowOf(wallet).clickMenuItem(R.id.action_send);
        settle();
        assertNotNull(ShadowDialog.getLatestDialog());
    }
}
