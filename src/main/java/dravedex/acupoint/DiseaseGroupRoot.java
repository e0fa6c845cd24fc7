/*
 * Root group titled "Disease Categories" that counts as enabled only while
 * AppConfig.diseaseStatusTtl is above zero.
 */
package dravedex.acupoint;

import easy.tzy.Group;

public class DiseaseGroupRoot extends Group<Group> {
    public DiseaseGroupRoot() {
        super("Disease Categories", null);
    }

    @Override
    public boolean isEnabled() {
        return AppConfig.diseaseStatusTtl > 0;
    }
}
