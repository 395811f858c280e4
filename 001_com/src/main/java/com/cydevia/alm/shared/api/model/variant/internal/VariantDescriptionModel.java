/*
 * Carries the result of describing a variant: a read-only collection of problems plus two string
 * collections of implicit and auto features. Instances cross GWT RPC and Java serialization, hence
 * both marker interfaces. Problems can be replaced via setProblems, while the feature collections
 * are fixed per instance and reached only through their getters.
 */
package com.cydevia.alm.shared.api.model.variant.internal;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictCollection;
import com.cydevia.alm.shared.api.utils.collections.StrictCollection;
import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public class VariantDescriptionModel implements IsSerializable, Serializable{

    private static final long serialVersionUID = 1L;
    private ReadOnlyStrictCollection<VariantProblem> problems;
    private StrictCollection<String> implicitFeatures;
    private StrictCollection<String> autoFeatures;
    
    /**
     * Gives GWT RPC serialization the no-argument constructor it requires; it leaves all three
     * fields null.
     */
    private VariantDescriptionModel(){}
    
    public VariantDescriptionModel(@NotNull ReadOnlyStrictCollection<VariantProblem> problems,
            @NotNull StrictCollection<String> implicitFeatures, @NotNull StrictCollection<String> autoFeatures) {
        super();
        this.problems = problems;
        this.implicitFeatures = implicitFeatures;
        this.autoFeatures = autoFeatures;
    }
    /**
     * Starts both feature collections as empty StrictHashSet instances, so callers get non-null,
     * duplicate-free collections when only problems are known.
     */
    public VariantDescriptionModel(@NotNull ReadOnlyStrictCollection<VariantProblem> problems) {
        super();
        this.problems = problems;
        this.implicitFeatures = new StrictHashSet<>();
        this.autoFeatures = new StrictHashSet<>();
    }
    @NotNull
    public ReadOnlyStrictCollection<VariantProblem> getProblems() {
        return problems;
    }
    public void setProblems(@NotNull ReadOnlyStrictCollection<VariantProblem> problems) {
        this.problems = problems;
    }
    @NotNull
    public StrictCollection<String> getImplicitFeatures() {
        // Returns the stored collection itself, not a copy, so any change a caller makes shows up
        // in this model.
        return implicitFeatures;
    }
    @NotNull
    public StrictCollection<String> getAutoFeatures() {
        return autoFeatures;
    }
    
    
    
   
}
