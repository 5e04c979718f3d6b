package ru.zenrenix.taxophone.provider.order.model.tariff;

/**
 * The estimated cost of the draft (calc_order_cost): the tariff kind ("increased" for a raised
 * tariff), the server's comment and the cost.
 */
public class TariffInfo {

    private final String tariffKind;
    private final String tariffComment;
    private final double cost;

    public TariffInfo(String tariffKind, String tariffComment, double cost) {
        this.tariffKind = tariffKind;
        this.tariffComment = tariffComment;
        this.cost = cost;
    }

    public double getCost() {
        return cost;
    }

    public boolean isIncreased() {
        return "increased".equals(tariffKind);
    }
}
