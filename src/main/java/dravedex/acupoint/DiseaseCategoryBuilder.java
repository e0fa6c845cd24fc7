/*
 * Builds one group per hard-coded disease. Each group holds the acupoints looked up by name in the
 * data context and is added to, or replaces its entry in, the given parent group.
 */
package dravedex.acupoint;

import easy.tzy.Group;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Disease category builder.
 */
public class DiseaseCategoryBuilder {

    public static void build(Group<Group> data) {
        // A LinkedHashMap keeps the diseases in the order they are put, which is also the order in
        // which their groups are added.
        Map<String, String> diseasePointsNamesMap = new LinkedHashMap<>();
        diseasePointsNamesMap.put("Stomach Ache", "LI4, PC6, LI11, CV6, BL23, ST36, SP4, SP6, SP9, LR3, BL40");
        diseasePointsNamesMap.put("Sleep, Insomnia", "Yongquan, Taixi, Shenmen, Taichong, Zusanli, Yintang, Baihui, Anmian, Shenting, Shenmai, Zhaohai");
        diseasePointsNamesMap.put("Headache", "Hegu, Yinlingquan, Waiguan, Zulinqi, Houxi, Shugu, Neiguan, Taichong");
        diseasePointsNamesMap.put("Cough (Wind-Cold)", "Feishu, Lieque, Taiyuan, Fengchi, Fengmen, Dazhui, Taiyang");
        diseasePointsNamesMap.put("Cough (Wind-Heat)", "Fengchi, Dazhui, Hegu, Taiyang, Cuanzhu, Fengfu, Feishu, Sanjian, Waiguan");
        diseasePointsNamesMap.put("Sore throat", "Zhaohai, Shaoshang, Qiuxu, Shangqiu, Yuji, Chize, Shaohai, Quchi, Hegu, Lieque, Neiguan, Quze");
        diseasePointsNamesMap.put("Neck pain", "JianJing, Hegu, Fengchi, Zhongzhu, Tianzhu, Dazhui");
        for (String name : diseasePointsNamesMap.keySet()) {
            String pointNames = diseasePointsNamesMap.get(name);
            // The pattern also removes spaces around each comma, so "LI4, PC6" yields "LI4" and
            // "PC6" with no padding.
            String[] points = pointNames.split("\\s*,\\s*");
            Group group = new Group(name, data);
            group.addAll(DataContext.getInstance().findItems(Arrays.asList(points), false));
            data.addOrReplace(group);
        }
    }
}
