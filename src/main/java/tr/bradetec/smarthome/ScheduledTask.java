/*
 * Holds one scheduled task: a start time, a repeat rule, a weekday set and a list of actions. It
 * is read from and written back to a comma-separated record: id, date, repeat type, interval,
 * weekdays, actions, label, extra. Static methods keep tasks in the shared linkGroups list,
 * grouped by link id. setTasks rebuilds a group from a '|'-joined record string, saveTask and
 * removeTask edit single tasks, and serializeTasks turns a group back into that string.
 * getAllTasks copies tasks into inherited message fields through fillMessage, whose inverse is
 * loadFromMessage; fillMessage reads link, so getAllTasks sets it first.
 */
package tr.bradetec.smarthome;

import knx.model.GatewayInfo;
import knx.model.KeyValueUtil;
import knx.model.ObjectDetails;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * planlanmış görev sınıfımız
 */
public class ScheduledTask extends ObjectDetails {
    private static final PrefixedLogger logger = new PrefixedLogger("TaskInfo");

    /**
     * Shared by every caller through the static methods; groups are matched by link id, and
     * setTasks reuses an existing group for that id instead of adding another.
     */
    public static final List<TaskGroup> linkGroups = Collections.synchronizedList(new ArrayList<TaskGroup>());

    public boolean enabled = false;
    /**
     * Starts at the time the object is created, until a record or a message sets it.
     */
    public Calendar date = Calendar.getInstance();
    public RepeatType repeat = RepeatType.NO_REPEAT;
    public int repeatInterval = 0;
    /**
     * Index 0–6 is the digit stored in records and message icons; reading only checks whether each
     * digit appears in the field, so any separator between digits works.
     */
    public boolean[] weekdays = new boolean[7];
    public List<Action> actions = new ArrayList<>();
    public String description = "";
    public boolean visible = true;
    public String label = "";
    /**
     * Set by saveTask for added tasks and by getAllTasks; fillMessage reads its id.
     */
    public GatewayInfo link = null;
    /**
     * Position-based ID, reassigned on load; on add, the one after the highest.
     */
    public String taskId; // 1,2,3,...

    /**
     * yapıcımız. metinden nesneyi yaratıyoruz
     *
     * @param taskInfo
     */
    public ScheduledTask(String taskInfo) {
        // Any failure while reading is swallowed, such as a missing field, an unknown repeat name
        // or a non-numeric interval, and the enabled assignment at the end is skipped. So a
        // malformed record yields a task with enabled false and whatever fields were read before
        // the error.
        try {
            // String.split drops trailing empty strings, so a record ending in ',,' (empty extra
            // field) yields seven parts and the extra block below is skipped.
            String[] parts = taskInfo.split("\\,");
            if (parts != null && parts.length > 0) {
                taskId = parts[0];
                date.setTime(SmartHomeUtils.parseDateWithFormat(parts[1], "yyyy-MM-dd HH:mm"));
                repeat = RepeatType.valueOf(parts[2]);
                repeatInterval = Integer.parseInt(parts[3]);

                // Example: the field '1$3' sets weekdays[1] and weekdays[3]; the others stay
                // false.
                for (int i = 0; i < 7; i++)
                    weekdays[i] = parts[4].contains("" + i);

                // Actions are separated by '$' and parsed one by one; a piece with fewer than two
                // '%' fields is skipped.
                String[] actionIDs = parts[5].split("\\$");
                for (String actionID : actionIDs) {
                    // An action is name%param[%target[%delay]]; a missing target becomes empty, a
                    // missing or unparsable delay 0.
                    String[] fields = actionID.split("\\%");
                    if (fields != null && fields.length >= 2) {
                        int delay = 0;

                        if (fields.length > 3) {
                            try {
                                delay = Integer.parseInt(fields[3]);
                            } catch (Exception e) {
                            }
                        }

                        // Example: 'on%1%' splits into two fields, because the trailing empty
                        // target is dropped, and becomes an action with target '' and delay 0.
                        actions.add(new Action(fields[0], fields[1], fields.length > 2 ? fields[2] : "", delay));
                    }
                }

                label = parts[6];

                if (parts.length >= 8) {
                    String additional = parts[7];
                    // The description is the text between 'DESC==' and the next '$', as serialize
                    // writes it; the 'DTOOD$' marker hides the task.
                    description = KeyValueUtil.extractValue(additional, "DESC==", "$");
                    visible = !additional.contains("DTOOD$");
                }

                // Enabled needs at least one action and either no repeat or a positive interval;
                // for example DAILY with interval 0 stays disabled, and setTasks then drops the
                // task.
                this.enabled = (repeat == RepeatType.NO_REPEAT || repeatInterval > 0) && actions.size() > 0;
            }
        } catch (Exception ex) {

        }
    }

    /**
     * verilen bağlantının görevlerini '|' ile ayrılmış metne çevirir
     */
    public static String serializeTasks(GatewayInfo originator) {
        // Each task is followed by '|', so two tasks give 'A|B|', and a link with no group or no
        // tasks gives ''; setTasks splits on '|', which drops the trailing empty piece.
        String result = "";

        for (TaskGroup group : linkGroups) {
            if (group.link.getId() != originator.getId())
                continue;

            for (ScheduledTask task : group.tasks)
                result += task.serialize() + "|";

            // Only the first group whose link id matches is written.
            break;
        }

        return result;
    }

    /**
     * bağlantı türü ve görev ID'si ile görevi bulur, yoksa null döner
     */
    public static ScheduledTask findTask(int linkType, String taskID) {
        // linkType is compared with the link id; every matching group is searched and the first
        // task with an equal taskId is returned.
        for (TaskGroup group : linkGroups) {
            if (group.link.getId() != linkType)
                continue;

            for (ScheduledTask task : group.tasks)
                if (task.taskId.equals(taskID))
                    return task;
        }

        logger.debug("requested task not found! linkID=" + linkType + ", ID=" + taskID);
        return null;
    }

    /**
     * bir metinden görevleri çöz ve nesnelere çevir
     *
     * @param originator
     * @param tasks
     */
    public static void setTasks(GatewayInfo originator, String tasks) {
        boolean pairExists = false;
        List<ScheduledTask> taskList = new ArrayList<>();
        // önce parçalara ayıralım
        String[] taskInfos = tasks.split("\\|");
        // şimdi nesneleri oluşturalım
        for (int index = 0; index < taskInfos.length; index++) {
            ScheduledTask groupTask = new ScheduledTask(taskInfos[index]);
            // A disabled result, including one from a malformed piece, is left out, but ids still
            // follow the piece's position: with pieces 1 and 3 valid and piece 2 broken, the ids
            // are '1' and '3'.
            if (groupTask.enabled) {
                groupTask.taskId = "" + (index + 1);
                taskList.add(groupTask);
            }
        }

        // şimdi hangi link için çözüldüğünü bulalım...
        for (int index = 0; index < linkGroups.size(); index++) { // links
            TaskGroup pair = linkGroups.get(index);
            if (originator.getId() == pair.link.getId()) {
                // The existing group keeps its list object and only the contents are replaced;
                // link is not set on the parsed tasks here, getAllTasks does that.
                pair.tasks.clear();
                pair.tasks.addAll(taskList);
                pairExists = true;
                break;
            }
        }

        if (!pairExists) {
            TaskGroup pair = new TaskGroup();
            pair.link = originator;
            pair.tasks = taskList;
            linkGroups.add(pair);
        }
    }

    /**
     * Within the group of the same type, a task with the same ID is replaced as given. Otherwise
     * the task is appended with the ID after the highest one (tasks 1 and 3 give "4") and the
     * group's link.
     */
    public static void saveTask(GatewayInfo originator, ScheduledTask task) {
        boolean pairExists = false;
        boolean taskExists = false;
        TaskGroup pair = null;

        // The scan does not stop at the first match, so every group with this link id is searched
        // for the id, and pair ends as the last matching group.
        for (int index = 0; index < linkGroups.size(); index++) { // links
            TaskGroup group = linkGroups.get(index);
            if (group.link.getId() == originator.getId()) {
                pair = group;
                for (int taskIndex = 0; taskIndex < pair.tasks.size(); taskIndex++) {
                    ScheduledTask existingTask = pair.tasks.get(taskIndex);
                    if (existingTask.taskId.equals(task.taskId)) {
                        // The stored task is replaced by the given object as it is, with its link
                        // left as the caller set it.
                        pair.tasks.set(taskIndex, task); // istenilen göreve yaz
                        logger.debug("updating task ID=" + existingTask.taskId);
                        taskExists = true;
                        break;
                    }
                }

                pairExists = true;
            }
        }

        if (!taskExists) {
            if (!pairExists) {
                pair = new TaskGroup();
                pair.link = originator;
            }

            // The new id is one above the largest numeric id; an empty group gives '1', and a
            // non-numeric taskId makes parseInt throw NumberFormatException.
            int lastId = 0;
            for (ScheduledTask t : pair.tasks)
                lastId = Math.max(lastId, Integer.parseInt(t.taskId));
            task.taskId = "" + (lastId + 1);
            // The added task takes the group's link, which for a new group is the originator.
            task.link = pair.link;

            logger.debug("adding task ID=" + task.taskId);
            pair.tasks.add(task);

            if (!pairExists) {
                logger.debug("adding new pair for linkID=" + task.link.getId() + ", ID=" + task.taskId);
                linkGroups.add(pair);
            }
        }
    }

    public static void removeTask(GatewayInfo originator, String taskID) {
        // Every group with this link id is searched; at most one task per group is removed.
        for (TaskGroup pair : linkGroups) { // links
            if (pair.link.getId() == originator.getId()) {
                for (ScheduledTask task : pair.tasks) {
                    if (task.taskId.equals(taskID)) {
                        logger.debug("removing task ID=" + taskID);
                        pair.tasks.remove(task);
                        // Leaving the loop right after remove keeps the for-each iterator from
                        // stepping over the changed list, which can throw
                        // ConcurrentModificationException.
                        break;
                    }
                }
            }
        }
    }

    /**
     * Sunucuya gönderilecek metin içine yazmak için temizleme fonksiyonu
     *
     * @param text
     * @return
     */
    private String sanitize(String text) {
        if (text == null) {
            text = "";
        }
        // The four record separators become spaces so a label or description cannot split the
        // record; for example 'a,b' is written as 'a b'.
        return text.replace("|", " ").replace(",", " ").replace("$", " ").replace("%", " ");
    }

    /**
     * tüm bağlantıların görevlerini mesaj nesnesi olarak döner
     */
    public static List<ObjectDetails> getAllTasks() {
        List<ObjectDetails> allTasks = new ArrayList<>();

        for (int index = 0; index < linkGroups.size(); index++) {
            TaskGroup group = linkGroups.get(index);

            for (int taskIndex = 0; taskIndex < group.tasks.size(); taskIndex++) {
                ScheduledTask task = group.tasks.get(taskIndex);
                // link is filled before fillMessage reads its id; the message id uses the 1-based
                // position, not taskId, so the third task of link 2 gets 2003.
                task.link = group.link;
                task.fillMessage(taskIndex + 1);

                allTasks.add(task);
            }
        }

        return allTasks;
    }

    /**
     * mesaj nesnesinden görevi doldur
     *
     * @param ods
     */
    public void loadFromMessage(ObjectDetails ods) {
        // Reads back the fields fillMessage writes; actions, label and taskId are left unchanged.
        description = ods.getName();
        enabled = ods.getOrder() == 1;
        repeatInterval = ods.getCount();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // A fresh Calendar is taken before parsing, so an unparsable unit leaves the current time.
        date = Calendar.getInstance();
        try {
            date.setTime(sdf.parse(ods.getUnit()));
        } catch (Exception ex) {
        }

        String weekdaysStr = ods.getIcon();
        for (int i = 0; i < 7; i++)
            weekdays[i] = weekdaysStr.contains("" + i);

        // Any other format, NO_REPEAT included, maps to NO_REPEAT; MINUTELY never comes back,
        // because fillMessage writes it as HOURLY.
        if (ods.getFormat().equals("HOURLY"))
            repeat = RepeatType.HOURLY;
        else if (ods.getFormat().equals("DAILY"))
            repeat = RepeatType.DAILY;
        else if (ods.getFormat().equals("MONTHLY"))
            repeat = RepeatType.MONTHLY;
        else
            repeat = RepeatType.NO_REPEAT;
    }

    /**
     * görevi mesaj alanlarına yazar
     */
    public void fillMessage(int index) {
        setName(description);
        setOrder(enabled ? 1 : 0);
        setCount(repeatInterval);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        setUnit(sdf.format(date.getTime()));
        setId(link.getId() * 1000 + index);
        setGroupAddress("TRIGGER_SCENARIO");

        String vals = "";
        // Selected days are joined with commas, so days 1 and 3 give '1,3'; loadFromMessage reads
        // this back by looking for each digit.
        for (int i = 0; i < 7; i++)
            if (weekdays[i])
                vals += i + ",";

        if (vals.length() > 0)
            vals = vals.substring(0, vals.length() - 1);

        setIcon(vals);

        // MINUTELY has no message format of its own and is sent as HOURLY.
        if (repeat == RepeatType.MINUTELY) {
            logger.debug("MINUTELY");
            setFormat("HOURLY");
        } else if (repeat == RepeatType.HOURLY)
            setFormat("HOURLY");
        else if (repeat == RepeatType.DAILY)
            setFormat("DAILY");
        else if (repeat == RepeatType.MONTHLY)
            setFormat("MONTHLY");
        else {
            logger.debug("PERIOD_TYPE_NO_REPEAT");
            setFormat("NO_REPEAT");
        }
    }

    /**
     * bizim nesneyi metne çevirme fonksiyonumuz
     *
     * @return
     */
    public String serialize() {
        // ID, date_time, repeat_type, repeat_interval, weekdays, actions, label
        String result = "";
        // id
        result += taskId + ",";
        // tarih ve saat
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        result += sdf.format(date.getTime()) + ",";
        // tekrar türü
        result += repeat.toString() + ",";
        // tekrar periyodu
        result += repeatInterval + ",";
        // haftanın günleri
        for (int i = 0; i < weekdays.length; i++)
            if (weekdays[i])
                result += i + "$";

        // An empty weekday field stays, as ",,".
        if (result.endsWith("$"))
            result = result.substring(0, result.length() - 1);
        result += ",";

        // aksiyonlar
        for (Action action : actions) {
            // The target is always written, even when empty, and the delay only when positive; an
            // empty target leaves 'name%param%', which the constructor reads back as target '' and
            // delay 0.
            result += action.name + "%" + action.param + "%" + action.target;
            // sleep parametremiz olusturulmuş olabilir
            if (action.delay > 0)
                result += "%" + action.delay;

            result += "$";
        }

        // Removes the '$' after the last action before closing the field.
        result = result.substring(0, result.length() - 1) + ",";

        // etiket
        result += sanitize(label) + ",";
        // The description and the hidden marker share the eighth field, which the constructor
        // reads back.
        if (description != null && !description.isEmpty())
            result += "DESC==" + sanitize(description) + "$"; // task_description
        if (!visible)
            result += "DTOOD$";

        result += ",";

        return result;
    }

    /**
     * Records store these by name and read them with valueOf, so renaming a constant makes saved
     * records with the old name fail to parse.
     */
    public enum RepeatType {
        NO_REPEAT, MINUTELY, HOURLY, DAILY, MONTHLY
    }

    /**
     * görevin aksiyonu: ad, parametre, hedef ve gecikme
     */
    public class Action {
        public String name;
        public String param;
        public String target;
        /**
         * Zero means no delay and is left out of the serialized action.
         */
        public int delay;

        public Action(String name, String param, String target, int delay) {
            this.name = name;
            this.param = param;
            this.target = target;
            this.delay = delay;
        }
    }
}
