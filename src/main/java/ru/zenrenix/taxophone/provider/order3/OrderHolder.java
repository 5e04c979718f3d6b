/*
 * Lazily creates one shared OrderHolder, which callers fill and read field by field. Nothing here
 * checks that the draft, profile and options agree with each other.
 */
package ru.zenrenix.taxophone.provider.order3;

import java.util.List;

import ru.zenrenix.taxophone.provider.crewtype.model.CrewType;
import ru.zenrenix.taxophone.provider.requirements.model.Requirement;

/**
 * Process-wide holder for the order being assembled: the draft, crew profile, chosen options,
 * contact details and the auto-send flag. Setters return the holder they were called on so calls
 * can be chained.
 */
public class OrderHolder {
    /**
     * Volatile so that the double-checked lazy creation in getInstance publishes a fully built
     * holder to other threads.
     */
    private static volatile OrderHolder instance;
    private OrderDraft draft;
    private CrewType profile;
    private List<Requirement> options;
    private String contactName;
    private String contactPhone;
    private boolean autoSend;

    public static OrderHolder getInstance() {
        if(instance == null) {
            // The second null check inside the lock stops two threads that both saw null from
            // creating two holders.
            synchronized (OrderHolder.class) {
                if(instance == null) {
                    instance = new OrderHolder();
                }
            }
        }
        return instance;
    }

    public OrderHolder setContactName(String name) {
        contactName = name;
        return this;
    }

    public OrderHolder setOptions(List<Requirement> requirements) {
        // The list is stored as given, not copied.
        options = requirements;
        return this;
    }

    public OrderHolder setProfile(CrewType crewGroup) {
        profile = crewGroup;
        return this;
    }

    public OrderHolder setDraft(OrderDraft orderDraft) {
        draft = orderDraft;
        return this;
    }

    public void clearInstance() {
        // Drops only the static reference. The next getInstance builds an empty holder, while
        // callers that kept the old one still see its data.
        instance = null;
    }

    public OrderHolder setAutoSend(boolean isAutoSend) {
        autoSend = isAutoSend;
        return this;
    }

    public OrderDraft getDraft() {
        return draft;
    }

    public OrderHolder setContactPhone(String phoneNumber) {
        contactPhone = phoneNumber;
        return this;
    }

    public CrewType getProfile() {
        return profile;
    }

    public List<Requirement> getOptions() {
        return options;
    }

    public String getContactName() {
        return contactName;
    }

    public String getContactPhone() {
        return contactPhone;
    }

    public boolean isAutoSend() {
        return autoSend;
    }
}
