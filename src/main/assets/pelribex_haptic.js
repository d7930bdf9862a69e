// Injected after each page load: taps on links and buttons ask the app for a vibration.
(function () {
  if (window.__pelribexHaptic) return;
  window.__pelribexHaptic = true;
  document.addEventListener('click', function (e) {
    var el = e.target && e.target.closest ? e.target.closest('a, button, [role="button"], [data-haptic]') : null;
    if (!el || !window.PelribexAndroid) return;
    try {
      window.PelribexAndroid.haptic(el.getAttribute('data-haptic') || 'light');
    } catch (err) {}
  }, true);
})();
