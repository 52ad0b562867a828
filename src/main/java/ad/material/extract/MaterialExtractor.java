package ad.material.extract;

import com.talrebex.galratix.GalraTixRecord;

/**
 * 平台特化的素材字段提取插件接口。
 */
public interface MaterialExtractor {

    /** 平台标识，如 {@code "BAIDU"}、{@code "QUMENG"}。 */
    String getPlatform();

    /** 当前 channel 是否属于本插件覆盖范围。 */
    boolean matchesChannel(int channelId, String channelName);

    /**
     * 从 adapter 实例中提取素材字段，填入 record，并返回是否提取成功。
     * 失败原因写到 {@code record.extractFailReason}。
     */
    boolean extractInto(Object adapter, GalraTixRecord record);
}
