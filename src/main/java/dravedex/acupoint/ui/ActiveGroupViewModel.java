/*
 * Shares the displayed group, a group-and-position pair and a counter between screens through
 * LiveData in one ViewModel. getInstance scopes it to MainActivityBase.instance, so every caller
 * in that activity gets the same instance. The setters use setValue, so they must be called on the
 * main thread.
 */
package dravedex.acupoint.ui;

import android.util.Pair;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import easy.tzy.Group;

import liuyuns.ezlog.Logger;

/**
 * What is the active group currently? Active group is the current group that is displaying.
 */
public class ActiveGroupViewModel extends ViewModel {
    Logger logger = Logger.getLogger(ActiveGroupViewModel.class.getName());
    MutableLiveData<Group> groupLiveData;

    MutableLiveData<Pair<Group, Integer>> groupIndexLiveData;
    MutableLiveData<Integer> countLiveData;

    public static ActiveGroupViewModel getInstance() {
        return new ViewModelProvider(MainActivityBase.instance).get(ActiveGroupViewModel.class);
    }

    public ActiveGroupViewModel() {
        groupLiveData = new MutableLiveData<>();
        groupIndexLiveData = new MutableLiveData<>();
        // Starting the counter at 10 keeps increment from unboxing a null value.
        countLiveData = new MutableLiveData<>(10);
    }

    public LiveData<Pair<Group, Integer>> getGroupIndexLiveData() {
        return groupIndexLiveData;
    }

    public LiveData<Integer> getCountLiveData() {
        return countLiveData;
    }

    public LiveData<Group> getGroupLiveData() {
        return groupLiveData;
    }

    public void increment() {
        logger.trace();
        countLiveData.setValue(countLiveData.getValue() + 1);
    }

    public void postGroupIndex(Group group, int pos) {
        logger.debug("group: %s, index: %d", group, pos);
        // Delivers the pair to active observers at once, as setValue does, instead of queueing it.
        groupIndexLiveData.setValue(new Pair<>(group, pos));
    }

    public void setActiveGroup(Group group) {
        groupLiveData.setValue(group);
    }

}
