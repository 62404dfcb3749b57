package tr.bradetec.smarthome;

import knx.model.GatewayInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * bağlantı ile zamanlanmış görevlerin ilişkisini tutmak icin yardimci sınıf
 *
 */
class TaskGroup {
    /**
     * Tasks of one link type; their 1-based positions give the task IDs.
     */
    public List<ScheduledTask> tasks = Collections.synchronizedList(new ArrayList<ScheduledTask>());
    public GatewayInfo link = null;
}
