/*
 * Checks whether the tenant's integration licenses cover its connections. calcRiskInfo refreshes
 * the license cache and reads the tenant info. It then adds up the connections without a license
 * across every group of every account. It raises a Critical risk only when that sum is non-zero
 * and the unused license count is above zero. check returns an empty list and getDetailType asks
 * for showForm.
 */
package kd.isc.iscb.platform.core.rc.other;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.UrlUtil;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.platform.core.license.n.AccountInfo;
import kd.isc.iscb.platform.core.license.n.GroupCategory;
import kd.isc.iscb.platform.core.license.n.GroupInfo;
import kd.isc.iscb.platform.core.license.n.TenantInfo;
import kd.isc.iscb.platform.core.rc.CheckResult;
import kd.isc.iscb.platform.core.rc.RiskHandler;
import kd.isc.iscb.platform.core.rc.RiskInfo;
import kd.isc.iscb.platform.core.rc.RiskItem;
import kd.isc.iscb.platform.core.rc.RiskRank;

public class LicenseInfoCheck implements RiskHandler{

    @Override
    public List<CheckResult> check(RiskItem riskItem) {
        return new ArrayList<>();
    }

    @Override
    public RiskInfo calcRiskInfo(int totalCount, int riskCount) {
        RiskInfo riskInfo = new RiskInfo();

        int withoutNum=0;
        // The refresh is called on every evaluation, before getTenantLicenseInfo, so the tenant
        // info is read after it.
        IscLicenseUtil.refreshCache();
        TenantInfo tenantInfo = IscLicenseUtil.getTenantLicenseInfo();
        Map<String, AccountInfo> accounts = tenantInfo.getAccounts();

        for(AccountInfo licenseInfo: accounts.values()){
            Map<GroupCategory, GroupInfo> groups = licenseInfo.getGroups();
            // The iterator is used only to read entries; nothing is removed from the groups map.
            for(Iterator<Map.Entry<GroupCategory, GroupInfo>> it = groups.entrySet().iterator();it.hasNext();){
                Map.Entry<GroupCategory, GroupInfo> entry = it.next();
                GroupInfo value = entry.getValue();
                // For example, two accounts whose groups report 1, 0 and 2 connections without a
                // license give withoutNum 3.
                withoutNum += value.getWithoutLicenseConnectionCount();
            }
        }
        // Both conditions must hold. For example, withoutNum 3 with an unused count of 0 skips
        // this block.
        if (withoutNum!=0&&tenantInfo.getUnusedLicenseCount()>0){
            riskInfo.setRiskRank(RiskRank.Critical);
            // Five parts are joined with "\n": the advice, a heading, the link for key
            // MqLicenseExpiredCheck_1, a second heading and the link for key LicenseInfoCheck_0.
            riskInfo.setSuggestion(ResManager.loadKDString("当前购买的许可已被全部占用，许可不足可能导致对应连接配置/消息队列的相关集成资源无法正常运行，请及时购买许可。",
                    "LicenseInfoCheck_4","isc-iscb-platform-core")+ "\n"+
                    ResManager.loadKDString("集成云许可信息介绍",
                    "LicenseInfoCheck_5","isc-iscb-platform-core") +"\n"+
                    UrlUtil.getValues("MqLicenseExpiredCheck_1")+ "\n"+
                    ResManager.loadKDString("集成服务云许可改造",
                    "LicenseInfoCheck_6","isc-iscb-platform-core") +"\n"+
                    UrlUtil.getValues("LicenseInfoCheck_0")
            );
            riskInfo.setResultDesc(ResManager.loadKDString("当前许可不足",
                    "LicenseInfoCheck_3","isc-iscb-platform-core"));
        }
        // When the condition fails, this method sets nothing on the returned RiskInfo.
        return riskInfo;
    }

    @Override
    public String getDetailType() {
        return "showForm";
    }
}
