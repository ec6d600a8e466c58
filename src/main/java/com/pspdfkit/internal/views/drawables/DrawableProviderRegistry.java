/*
 * Keeps a collection of page object providers and turns each change to it into a fresh provider
 * list for observers. Adding or removing a provider makes the ListenerCollection call
 * onProvidersChanged, which pushes an RxSignal into subject. The observe methods chain subject
 * through a function that reads the current providers on every signal, then apply the stored
 * scheduler through W.
 */
package com.pspdfkit.internal.views.drawables;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

import com.pspdfkit.internal.utilities.ListenerCollection;
import com.pspdfkit.internal.utilities.Preconditions;
import com.pspdfkit.internal.utilities.rx.RxSignal;
import com.pspdfkit.ui.PageObjectProvider;
import com.pspdfkit.ui.drawable.PdfDrawableProvider;

import io.reactivex.rxjava3.core.q_2;
import io.reactivex.rxjava3.core.t_2;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * This class provides reactive functionality for listening for available drawable providers.
 *
 * @param <T> The type of the page object provider.
 */
public class DrawableProviderRegistry<T extends PageObjectProvider> {

    @NonNull private final t_2 scheduler;

    @NonNull private final b4.a_2 subject;

    @NonNull private final ListenerCollection<T> providers = new ListenerCollection<>(this::onProvidersChanged);

    public DrawableProviderRegistry() {
        this(c4.a_2.a());
    }

    DrawableProviderRegistry(@NonNull t_2 scheduler) {
        // subject is created with RxSignal.get() as its argument; the package-private constructor
        // lets the scheduler be supplied instead of taken from c4.a_2.a().
        subject = b4.a_2.s0(RxSignal.get());
        this.scheduler = scheduler;
    }

    private void onProvidersChanged(ListenerCollection collection) {
        subject.onNext(RxSignal.get());
    }

    public void removeProvider(@NonNull T provider) {
        Preconditions.requireArgumentNotNull(provider, "provider");
        providers.remove(provider);
    }

    public void addProvider(@NonNull T provider) {
        Preconditions.requireArgumentNotNull(provider, "provider");
        providers.add(provider);
    }

    public q_2 observeProvidersForPage(@IntRange(from = 0) int pageIndex) {
        return subject.m0().M(createPageProvidersFunction(pageIndex)).W(scheduler);
    }

    public q_2 observeAllProviders() {
        return subject.m0().M(createAllProvidersFunction()).W(scheduler);
    }

    @NonNull
    private J3.f createAllProvidersFunction() {
        return __ -> loadAllProviders((RxSignal) __);
    }

    private List<T> loadAllProviders(RxSignal __) throws Throwable {
        // Copies the listeners, so an emitted list is not affected by later adds or removes.
        return new ArrayList<>(providers.getListeners());
    }

    @NonNull
    private J3.f createPageProvidersFunction(@IntRange(from = 0) int pageIndex) {
        return __ -> loadProvidersForPage(pageIndex, (RxSignal) __);
    }

    private List<T> loadProvidersForPage(int pageIndex, RxSignal __) throws Throwable {
        List<T> pageProviders = new ArrayList<>();
        for (T provider : providers) {
            Set<Integer> filteredPages = provider.getFilteredPages();
            // getFilteredPages is compared by reference with NO_FILTERED_PAGES, which means every
            // page; otherwise the set decides, so a provider filtered to {2, 5} is listed for page
            // 5 but not for page 3.
            if (filteredPages == PdfDrawableProvider.NO_FILTERED_PAGES || filteredPages.contains(pageIndex)) {
                pageProviders.add(provider);
            }
        }
        return pageProviders;
    }
}
