/*
 * The promotions that the engine evaluates, in their workflow of steps. CacheDataManager runs
 * this script once and keeps the MapBase it returns.
 */
import catalog.Ticket
import engine.benefit.ExternalBenefit
import engine.benefit.NewPriceBenefit
import engine.benefit.StaggeredStep
import engine.evaluation.FunctionBase
import engine.evaluation.Step
import engine.promotion.ModularPromotion
import engine.promotion.PromotionConditionBase
import maps.MapBase

Closure<Ticket> itemsWithCode(String code) {
    return { Ticket ticket -> ticket.items = ticket.items.findAll { seq, item -> item.code == code }; ticket }
}

// Water: 1.80 a unit for one or two, 1.50 from three on
def water = new ModularPromotion(nro: '1', name: 'Water by quantity', promotionType: 'NewPrice',
        conditions: [new PromotionConditionBase(nro: '1', name: 'water', order: 1, setTypes: ['item'],
                assertConditionHeader: { true }, assertConditionItem: itemsWithCode('W'))],
        benefits: [new NewPriceBenefit(benefitNumber: '1', unit: 'qty', newprice: '1.8', prorationMethod: 'proportional',
                staggeredSteps: [new StaggeredStep(nro: '1', min: 1, max: 2, applyValue: 1.8),
                                 new StaggeredStep(nro: '2', min: 3, max: 99, applyValue: 1.5)])])

// Bread at 5.00 a unit for customers, within the limits that the console keeps for benefit 2
def bread = new ModularPromotion(nro: '2', name: 'Bread for customers', promotionType: 'NewPrice',
        conditions: [new PromotionConditionBase(nro: '2', name: 'customer bread', order: 1, setTypes: ['item'],
                assertConditionHeader: { Ticket ticket -> ticket.customers.values().any { it.id } },
                assertConditionItem: itemsWithCode('B'))],
        benefits: [new NewPriceBenefit(benefitNumber: '2', unit: 'qty', newprice: '5', hasLimit: true, prorationMethod: 'proportional')])

// Benefits handed in with the ticket (desc or porc), applied on the prices left by step 1
def external = new ModularPromotion(nro: '3', name: 'Ticket benefits', promotionType: 'External',
        conditions: [new PromotionConditionBase(nro: '3', name: 'has benefits', order: 1,
                assertConditionHeader: { Ticket ticket -> ticket.benefits as boolean }, assertConditionItem: { it })],
        benefits: [new ExternalBenefit(benefitNumber: '3')])

return new MapBase(name: 'default', steps: [new Step(new FunctionBase(promotions: [water, bread])),
                                            new Step(new FunctionBase(promotions: [external]))])
