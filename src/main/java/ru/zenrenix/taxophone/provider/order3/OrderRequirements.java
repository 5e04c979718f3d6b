/*
 * Carries an order id and a list of yes/no requirement values that Gson sends; the names are kept
 * only for display.
 */
package ru.zenrenix.taxophone.provider.order3;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.order.OrderRepository;

public class OrderRequirements {
    @SerializedName("order_id")
    private long orderId;

    @SerializedName("requirements")
    private List<Requirement> requirements = new ArrayList<>();

    public void fillOrderId() {
        // With no current order the id stays as it was, which is 0 for a new instance.
        Order current = OrderRepository.getInstance().getCurrentOrder();
        if (current != null) {
            this.orderId = current.getId();
        }
    }

    public void setRequirements(List<ru.zenrenix.taxophone.provider.requirements.model.Requirement> list) {
        // Replaces the whole list, and every requirement starts as false, keeping only its id and
        // name.
        requirements = new ArrayList<>();
        for (ru.zenrenix.taxophone.provider.requirements.model.Requirement item : list) {
            requirements.add(new Requirement(item.getId(), false,item.getName()));
        }
    }

    public long getOrderId() {
        return orderId;
    }

    public List<Requirement> getRequirementList() {
        return requirements;
    }

    public static class Requirement {
        @SerializedName("id")
        private long requirementId = -1;
        @SerializedName("bool_value")
        private boolean value;

        /**
         * Transient, so Gson neither writes nor reads the name.
         */
        private transient String name;

        Requirement(long id, boolean value, String name) {
            this.requirementId = id;
            this.value = value;
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public void setValue(boolean value) {
            this.value = value;
        }

        public boolean isValue() {
            return value;
        }
    }
}
